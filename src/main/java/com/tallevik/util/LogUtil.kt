/*
 * Captures device log output and sends cached log text to Sentry. Each instance runs one
 * background logcat reader per filter string. start clears logcat, then a timer thread appends
 * matching lines to that filter's buffer, and stop ends the reader and returns the text. The
 * companion side works separately: captureLogs writes a string cached under a type key to a .log
 * file and sends it as a Sentry attachment.
 */
package com.tallevik.util

import android.content.Context
import com.tallevik.logger.Logger
import io.sentry.Attachment
import io.sentry.Sentry
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.util.Timer
import java.util.TimerTask

class LogUtil {
  private var logMap: MutableMap<String, LogObj> = mutableMapOf()

  fun start(filter: String) {
    val log = LogObj(Timer(), StringBuffer(), true)
    this.logMap[filter] = log
    // A delay of 0 runs the task at once on the timer's own thread, so the blocking logcat read
    // never holds up the caller.
    log.timer.schedule(object : TimerTask() {
      override fun run() {
        var input: InputStreamReader? = null
        var bufferReader: BufferedReader? = null
        var process: Process? = null
        try {
          // Clear logcat, then collect lines matching the filter until stopped
          Runtime.getRuntime().exec("logcat -c")
          process = Runtime.getRuntime().exec("logcat")
          input = InputStreamReader(process!!.inputStream)
          bufferReader = BufferedReader(input)
          var line = ""
          while (bufferReader.readLine().also { line = it } != null) {
            // running is only checked when a new line arrives, so after stop the loop exits on the
            // next line logcat emits.
            if (log.running) {
              if(filter.toRegex().containsMatchIn(line)) {
                log.logs.append(line).append("\n")
              }
            } else {
              break
            }
          }
        } catch (e: Exception) {
          log.timer.cancel()
        } finally {
          if (bufferReader != null) {
            bufferReader.close()
          }
          if (input != null) {
            input.close()
          }
          if (process != null) {
            process.destroy()
          }
        }
      }
    }, 0)
  }

  /**
   * Requires an earlier start with the same filter, otherwise the !! calls throw; the entry stays
   * in the map after stopping.
   */
  fun stop(filter: String): String {
    logMap[filter]!!.running = false
    logMap[filter]!!.timer.cancel()
    return logMap[filter]!!.logs.toString()
  }

  companion object {
    private var TAG: String = "LogUtil"
    private fun generateFile(type: String, basePath: String): String? {
      if (MemoryCache.get(type) == null) {
        return null
      }
      val file = File(basePath, "$type.log")
      if (file.exists()) {
        file.delete()
      }
      try {
        file.createNewFile()
        val fileWriter = FileWriter(file, true)
        val bw = BufferedWriter(fileWriter)
        bw.write((MemoryCache.get(type) as String))
        bw.close()
      } catch (e: IOException) {
        Logger.e(TAG, e)
      } finally {
        // The cached entry is removed whether or not the write succeeded, so a second capture for
        // the same type finds nothing and sends nothing.
        MemoryCache.clear(type)
      }
      return file.absolutePath
    }

    private fun sendAttachment(filePath: String, type: String) {
      Sentry.withScope {scope ->
          scope.addAttachment(Attachment(filePath))
          Sentry.captureMessage(type)
      }
    }

    @JvmStatic fun captureLogs(type: String, context: Context) {
      val file = FileUtil.cachePath(context, "logs")
      val filePath = generateFile(type, file.absolutePath)
      if (filePath != null) {
        sendAttachment(filePath, type)
      }
    }
  }
}
