/*
 * Records 8 kHz mono 16-bit PCM from the microphone into a WAV file in the app's Audios directory.
 * record creates the recorder and writes a placeholder header. It then starts a thread that copies
 * audio into the file while isRecording is true, dropping buffers read while isPaused is set. The
 * thread rewrites the header's two length fields every ten writes and once at the end. stop clears
 * the flag, waits up to two seconds for the thread, then releases the recorder. Elapsed time is
 * summed per segment, so paused spans are excluded.
 */
package cn.raltalin.light.record

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import cn.raltalin.light.util.FileUtil
import com.tallevik.logger.Logger
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes

private const val TAG = "recording"

class RecordingUtil {
  /**
   * Volatile because the write thread polls both flags while other calls set them from the
   * caller's thread.
   */
  @Volatile
  var isRecording: Boolean = false

  @Volatile
  var isPaused: Boolean = false
  var wavFile: File? = null

  private var recorder: AudioRecord? = null

  private val recorderBpp = 16
  private val audioRate = 8000
  private val audioSource = MediaRecorder.AudioSource.MIC
  private val audioChannel: Int = AudioFormat.CHANNEL_IN_MONO
  private val audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT
  /**
   * Twice the platform minimum for these settings; also the size of each read.
   */
  private var bufferSize: Int = 0
  private var writeThread: Thread? = null
  private var wavOutputStream: RandomAccessFile? = null
  /**
   * Bytes of PCM data written so far, the value written as the data-chunk size.
   */
  private var totalAudioLen: Long = 0
  private var accumulatedTime: Long = 0
  private var segmentStartTime: Long = 0
  private var completion: ((String, Exception?) -> Unit)? = null

  fun record(
    context: Context,
    name: String,
    completion: (String, Exception?) -> Unit
  ) {
    Logger.d(TAG, "record")
    this.completion = completion
    bufferSize =
      AudioRecord.getMinBufferSize(audioRate, audioChannel, audioFormat) * 2

    // Reuses the recorder unless it failed to initialise. stop sets it to null, so a new recording
    // after stop gets a fresh one.
    if (recorder == null || recorder?.state == AudioRecord.STATE_UNINITIALIZED) {
      recorder = AudioRecord(
        audioSource, audioRate,
        audioChannel, audioFormat, bufferSize
      )
    }
    // If initialisation failed, record returns without creating the file or calling completion.
    if (recorder?.state != AudioRecord.STATE_INITIALIZED) return
    createAudioFile(context, name)
    recorder?.startRecording()
    // Set before the write thread starts, whose loop runs only while isRecording is true.
    isRecording = true
    isPaused = false
    writeThread = Thread {
      try {
        writeToWavFile()
      } catch (e: IOException) {
        // On a write failure the file is closed and dropped, and error is reported through
        // completion.
        Logger.e(TAG, e)
        try { wavOutputStream?.close() } catch (_: Exception) {}
        wavOutputStream = null
        completion("error", e)
      }
    }
    writeThread!!.start()

    // Timing starts here, so currentTime counts from just after the thread launch.
    accumulatedTime = 0
    segmentStartTime = System.currentTimeMillis()

    completion("started", null)
  }

  private fun createAudioFile(context: Context, name: String) {
    val dir = FileUtil.externalPath(context, "Audios")
    wavFile = File(dir.path, "$name.wav")
    wavFile!!.deleteOnExit()

    Logger.d(TAG, wavFile?.path)
    val wavRaf = RandomAccessFile(wavFile, "rw")
    // Truncates, so a reused name keeps no old bytes past the new header.
    wavRaf.setLength(0)
    // 16 bits × 8000 samples/s × 1 channel / 8 = 16000 bytes per second.
    val byteRate = (recorderBpp * audioRate * 1 / 8).toLong()
    // Starts with 0 data bytes and a RIFF size of 36, the header bytes after offset 8;
    // updateWavHeader corrects both later.
    writeWaveFileHeader(
      wavRaf, 0, 36,
      audioRate.toLong(), 1, byteRate
    )
    wavOutputStream = wavRaf
    totalAudioLen = 0
  }

  fun pause() {
    if (!isRecording || isPaused) return
    isPaused = true
    // Adds the segment just ended: 3000 ms accumulated plus a 1500 ms segment gives 4500.
    accumulatedTime += System.currentTimeMillis() - segmentStartTime
    Logger.d(TAG, "paused, accumulatedTime=$accumulatedTime")
  }

  fun resume() {
    if (!isRecording || !isPaused) return
    isPaused = false
    segmentStartTime = System.currentTimeMillis()
    Logger.d(TAG, "resumed")
  }

  fun currentTime(): Long {
    // While paused the clock is frozen. Otherwise the running segment is added: 4500 + 700 ms
    // since resume gives 5200.
    return if (isPaused) accumulatedTime
    else accumulatedTime + (System.currentTimeMillis() - segmentStartTime)
  }

  @Throws(IOException::class)
  private fun writeToWavFile() {
    Logger.d(TAG, "write to wav")
    val data = ByteArray(bufferSize)
    // Relies on createAudioFile having opened the stream; without it the thread ends at once.
    val raf = wavOutputStream ?: return
    var updateCounter = 0

    while (isRecording) {
      // Reads continue while paused so the recorder keeps draining; that data is simply not
      // written.
      val read = recorder!!.read(data, 0, bufferSize, 0)
      if (read > 0 && !isPaused) {
        raf.write(data, 0, read)
        totalAudioLen += read
        updateCounter++

        if (updateCounter >= 10) {
          updateWavHeader(raf)
          updateCounter = 0
        }
      }
    }

    // The final header update runs after the loop ends, before the file is closed.
    updateWavHeader(raf)
    raf.close()
    wavOutputStream = null
  }

  fun stop(): Double {
    Logger.d(TAG, "stop, isRecording: $isRecording, isPaused: $isPaused")
    if (!isRecording) {
      return 0.0
    }
    // The flag is cleared first so the loop ends. The thread then gets up to 2 s to finish the
    // header before the recorder is released.
    isRecording = false
    isPaused = false
    recorder?.stop()

    try {
      writeThread?.join(2000)
    } catch (_: InterruptedException) { }
    writeThread = null

    recorder?.release()
    recorder = null

    completion?.invoke("stopped", null)
    return 0.0
  }

  @Throws(IOException::class)
  private fun updateWavHeader(raf: RandomAccessFile) {
    // RIFF size is the data length plus 36. For example, 32000 bytes (2 s at 16000 B/s) gives
    // 32036. Both fields are little-endian 32-bit.
    val fileSize = totalAudioLen + 36

    raf.seek(4)
    raf.write((fileSize and 0xffL).toInt())
    raf.write(((fileSize shr 8) and 0xffL).toInt())
    raf.write(((fileSize shr 16) and 0xffL).toInt())
    raf.write(((fileSize shr 24) and 0xffL).toInt())

    raf.seek(40)
    raf.write((totalAudioLen and 0xffL).toInt())
    raf.write(((totalAudioLen shr 8) and 0xffL).toInt())
    raf.write(((totalAudioLen shr 16) and 0xffL).toInt())
    raf.write(((totalAudioLen shr 24) and 0xffL).toInt())

    // Moves back to the end so the next write appends audio after the data.
    raf.seek(raf.length())
  }

  @Throws(IOException::class)
  private fun writeWaveFileHeader(
    out: RandomAccessFile, totalAudioLen: Long,
    totalDataLen: Long, longSampleRate: Long,
    channels: Int, byteRate: Long,
  ) {
    // Standard 44-byte PCM WAV layout: a RIFF chunk, a 16-byte fmt chunk with format 1, then the
    // data chunk. All numbers are little-endian.
    val header = ByteArray(44)

    header[0] = 'R'.code.toByte()
    header[1] = 'I'.code.toByte()
    header[2] = 'F'.code.toByte()
    header[3] = 'F'.code.toByte()
    header[4] = (totalDataLen and 0xffL).toByte()
    header[5] = ((totalDataLen shr 8) and 0xffL).toByte()
    header[6] = ((totalDataLen shr 16) and 0xffL).toByte()
    header[7] = ((totalDataLen shr 24) and 0xffL).toByte()
    header[8] = 'W'.code.toByte()
    header[9] = 'A'.code.toByte()
    header[10] = 'V'.code.toByte()
    header[11] = 'E'.code.toByte()
    header[12] = 'f'.code.toByte()
    header[13] = 'm'.code.toByte()
    header[14] = 't'.code.toByte()
    header[15] = ' '.code.toByte()
    header[16] = 16
    header[17] = 0
    header[18] = 0
    header[19] = 0
    header[20] = 1
    header[21] = 0
    header[22] = channels.toByte()
    header[23] = 0
    header[24] = (longSampleRate and 0xffL).toByte()
    header[25] = ((longSampleRate shr 8) and 0xffL).toByte()
    header[26] = ((longSampleRate shr 16) and 0xffL).toByte()
    header[27] = ((longSampleRate shr 24) and 0xffL).toByte()
    header[28] = (byteRate and 0xffL).toByte()
    header[29] = ((byteRate shr 8) and 0xffL).toByte()
    header[30] = ((byteRate shr 16) and 0xffL).toByte()
    header[31] = ((byteRate shr 24) and 0xffL).toByte()
    // Block align is 2 bytes: one channel of 16-bit samples.
    header[32] = 2
    header[33] = 0
    header[34] = recorderBpp.toByte()
    header[35] = 0
    header[36] = 'd'.code.toByte()
    header[37] = 'a'.code.toByte()
    header[38] = 't'.code.toByte()
    header[39] = 'a'.code.toByte()
    header[40] = (totalAudioLen and 0xffL).toByte()
    header[41] = ((totalAudioLen shr 8) and 0xffL).toByte()
    header[42] = ((totalAudioLen shr 16) and 0xffL).toByte()
    header[43] = ((totalAudioLen shr 24) and 0xffL).toByte()
    out.write(header, 0, 44)
  }

  companion object {
    /**
     * Returns duration, creation time and last-modified time in ms. Any part whose lookup fails is
     * logged and left at 0.0.
     */
    fun getAudioInfo(filePath: String): Triple<Double, Double, Double> {
      var durationMs = 0.0
      var createTimeMs = 0.0
      var lastModifiedMs = 0.0
      try {
        MediaMetadataRetriever().apply {
          setDataSource(filePath)
          val dur = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
          durationMs = dur?.toDouble() ?: 0.0
          release()
        }
      } catch (e: Exception) {
        Logger.e(TAG, e)
      }

      try {
        val attr = Files.readAttributes(File(filePath).toPath(), BasicFileAttributes::class.java)
        createTimeMs = attr.creationTime().toMillis().toDouble()
        lastModifiedMs = attr.lastModifiedTime().toMillis().toDouble()
      } catch (e: Exception) {
        Logger.e(TAG, e)
      }
      return Triple(durationMs, createTimeMs, lastModifiedMs)
    }
  }
}
