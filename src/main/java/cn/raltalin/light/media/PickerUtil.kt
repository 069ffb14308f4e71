/*
 * Bridges a React Native media picker. pick stores the requested type, multiple flag, count limit
 * and duration in a shared options object, then starts PickerActivity. getResult takes the
 * returned ImageResult list and copies each item into app storage on a background thread: images
 * are reoriented or resized, saved again and tagged with a city and address, while videos are
 * checked and compressed, and their result map is built on a single-thread executor. Items are
 * reported through the synchronized emitFile, either directly or via emitVideoFailure, which
 * counts them against fileCount and sends the summary errors and closing media-select-end event
 * when the counts match. The counters are instance fields that getResult resets per batch, shared
 * by the worker thread, the executor and the lookup callbacks.
 */
package cn.raltalin.light.media

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.webkit.MimeTypeMap
import cn.raltalin.light.util.FileUtil
import cn.raltalin.light.util.event.EventSender
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.tallevik.logger.Logger
import com.tallevik.media.LocationUtil
import com.tallevik.media.MediaException
import com.tallevik.media.PickerUtil.PickerOptions as PickerScreenOptions
import com.tallevik.media.picker.PickerActivity
import com.tallevik.media.picker.entity.ImageResult
import com.tallevik.util.Callback
import com.tallevik.util.Constant
import com.tallevik.util.MapUtil
import com.tallevik.util.MemoryCache
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class PickerUtil {
  private val tag = "pickerUtil"
  /**
   * Number of items reported so far in the current batch; emitFile and emitVideoFailure stop
   * acting once it reaches fileCount.
   */
  private var emittedCount = 0
  /**
   * Size of the batch returned by the picker, set by getResult before the worker thread starts.
   */
  private var fileCount = 0
  /**
   * Items reported as media-not-exists; becomes one summary error carrying this count when the
   * batch completes.
   */
  private var notExistsCount = 0
  /**
   * Counts only emitFile calls named media-video-thumbnail-error, summarized the same way at
   * completion.
   */
  private var videoErrorCount = 0
  /**
   * Holds the current batch's executor so emitFile can shut it down once every item is counted.
   */
  private var videoExecutor: ExecutorService? = null
  /**
   * pick file, choose image or video from local or camera
   *
   * @param context react native context
   * @param params parse form react native options
   */
  fun pick(context: ReactContext, params: ReadableMap) {
        // startActivityForResult needs a foreground Activity; without one, a MediaException with
        // code -1 is thrown to the caller.
        val currentActivity: Activity = context.currentActivity
          ?: run {
            Logger.e(tag, "E_ACTIVITY_DOES_NOT_EXIST")
            throw MediaException(-1, "Activity doesn't exist")
        }
        Logger.d(tag, "pick", params)
      // type must be present, otherwise this line throws.
      val type = params.getString("type")!!
    // Fallbacks used when params omit maxCount or duration.
    var maxCount = 40
    var duration = 90
    // multiple is false unless the key exists and holds true.
    val multiple = params.hasKey("multiple") && params.getBoolean("multiple")
      if (params.hasKey("maxCount")) {
        maxCount = params.getInt("maxCount")
      }
    if (params.hasKey("duration")) {
      duration = params.getInt("duration")
    }
      // Options reach PickerActivity through the object it reads; the intent carries no extras.
      PickerScreenOptions.type = type
      PickerScreenOptions.multiple = multiple
      PickerScreenOptions.maxCount = maxCount
      PickerScreenOptions.duration  = duration
      val intent = Intent(context, PickerActivity::class.java)
      Logger.d(tag, "pick startActivity", intent)
      // Posted to the Activity's UI thread; the picker's answer comes back under
      // Constant.MEDIA_REQUEST_PICK.
      currentActivity.runOnUiThread {
          currentActivity.startActivityForResult(intent, Constant.MEDIA_REQUEST_PICK)
      }
  }

  /**
   * get result return image or video info
   *
   * @param context react native context
   * @param data return data
   * @param params pick options from picker
   * @param callback response back to react native
   */
  fun getResult(context: ReactContext, data: Intent?, params: ReadableMap, callback: Callback) {
        Logger.d(tag, "getResult", data, params)
        val result: WritableArray = Arguments.createArray()
        // Used only when isResize is set, and passed as both width and height to FileUtil.resize.
        var size = 1000
        if (params.hasKey("size")) {
            size = params.getInt("size")
        }
        // Set after the first oversized video, so the large-video warning is sent at most once per
        // batch.
        var warnings = false
      // A cancelled picker (no data) or an empty selection only sends media-select-end with an
      // empty map, without media-select-start, and leaves the counters untouched.
      if (data == null) {
        EventSender.emit(context, "media-select-end", Arguments.createMap())
        return
      }
      val resultList = data.getParcelableArrayListExtra<ImageResult>("data")
    if (resultList.isNullOrEmpty()) {
      EventSender.emit(context, "media-select-end", Arguments.createMap())
      return
    }
        // Counters restart for each batch and are read later under the emitFile lock.
        this.emittedCount = 0
        this.notExistsCount = 0
        this.videoErrorCount = 0
        EventSender.emit(context, "media-select-start", null)
        // Counting the range 0..size-1 gives size, e.g. 3 items yield fileCount 3; emitFile fires
        // the closing events when emittedCount reaches it.
        this.fileCount = (0..(resultList.size - 1)).count()
    // One executor per batch runs video result building serially, away from the compressVideo
    // callback; emitFile shuts it down when the batch completes.
    val executor = Executors.newSingleThreadExecutor()
    videoExecutor = executor
        Logger.d(tag, "fileLength is " + this.fileCount);
        // With cropping true and multiple false, an image goes back through callback as a
        // one-element array instead of a media-select-end event.
        val cropping = params.hasKey("cropping") && params.getBoolean("cropping")
        val isMultiple = params.hasKey("multiple") && params.getBoolean("multiple")
    // Created unstarted so the uncaught-exception handler can be attached before it runs.
    val thread = thread(start = false) {
      for (item in resultList) {
        // Only the top-level MIME type picks the branch, e.g. image/jpeg gives image and video/mp4
        // gives video; anything that is not image is stored under Videos.
        val mime = item.mime.split("/")[0]
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(item.mime)
        val path = if ("image" == mime) "Images" else "Videos"
        var filePath: String
        // The item is copied into a fresh app file; if the copy throws IOException, the item's own
        // resolved path is used instead.
        try {
          filePath = FileUtil.generateFile(context, path, extension).absolutePath
          try {
            FileUtil.copy(context, item.uri, filePath)
          } catch (io: IOException) {
            Logger.e(tag, io)
            filePath = File(FileUtil.getFileRealPath(context, item.uri)).absolutePath
          }
        } catch (e: Exception) {
          Logger.e(tag, e)
          if ("video" == mime) {
            emitVideoFailure(context, e, "prepare")
            continue
          }
          emitFile(context, "media-not-exists", HashMap<String, Any>())
          continue
        }
        val pathFile = File(filePath)
        if (!pathFile.exists()) {
          Logger.d(tag, "file not exists emit react native");
          emitFile(context, "media-not-exists", HashMap<String, Any>())
        } else {
          if ("image" == mime) {
            // getExif supplies the map that becomes the result, including orientation and, when
            // present, lat and long.
            val imgMap = FileUtil.getExif(filePath, item.time)
            val map = params.getString("map")
            var isResize = false
            if (params.hasKey("isResize")) {
              isResize = params.getBoolean("isResize")
            }
            val bitmap = BitmapFactory.decodeFile(filePath)
            // With isResize the image is scaled to size by size with orientation applied;
            // otherwise only orientation is corrected on the decoded bitmap. A null result counts
            // the item as not existing.
            val bitmapAfter = if (isResize) FileUtil.resize(filePath, size.toDouble(), size.toDouble(), imgMap["orientation"] as Int) else FileUtil.resizeOrientation(bitmap, imgMap["orientation"] as Int)
            if (bitmapAfter == null) {
              Logger.d(tag, "bitmap is null emit react native");
              emitFile(context, "media-not-exists", HashMap<String, Any>())
              continue;
            }
            // The corrected bitmap is saved at quality 100 to a new file, and that path and its
            // dimensions are written into the map; the bitmap is then recycled and must not be
            // used afterwards.
            val savePath = FileUtil.saveImageToFile(context, bitmapAfter, 100)
            imgMap["path"] = savePath
            imgMap["height"] = bitmapAfter.height
            imgMap["width"] = bitmapAfter.width
            imgMap["type"] = mime
            bitmapAfter.recycle()
            // City and address come from the image's coordinates if both exist, else from
            // LocationUtil.getCity when MemoryCache holds no city, else from MemoryCache itself.
            if (imgMap["lat"] != null && imgMap["long"] != null) {
                Logger.d(tag, "Query the map to get the city")
              LocationUtil().getCityByLatLng(context, map!!, imgMap["lat"] as Double, imgMap["long"] as Double, object : Callback {
                override fun handler(message: Any?) {
                  // A lookup answers "city/address".
                  val city = (message as String).substringBefore('/')
                  imgMap["city"] = city
                  imgMap["address"] = message.substringAfter('/', "")
                  // Returning ends only this handler, not the loop; emitFile is not called, so
                  // this image does not advance emittedCount.
                  if (cropping && !isMultiple) {
                    result.pushMap(MapUtil().toWritableMap(imgMap))
                    callback.handler(result)
                    return
                  } else {
                    emitFile(context, "media-select-end", imgMap)
                  }
                }
              })
            } else if (MemoryCache.get("city", context) == null) {
                Logger.d(tag, "memory cache is null, get the city")
              // Same city/address handling as the coordinate lookup, with an empty map as
              // getCity's extra argument.
              LocationUtil().getCity(context, map!!, HashMap<String, Any?>(), object : Callback {
                override fun handler(message: Any?) {
                  // A lookup answers "city/address".
                  val city = (message as String).substringBefore('/')
                  imgMap["city"] = city
                  imgMap["address"] = message.substringAfter('/', "")
                  if (cropping && !isMultiple) {
                    result.pushMap(MapUtil().toWritableMap(imgMap))
                    callback.handler(result)
                    return
                  } else {
                    emitFile(context, "media-select-end", imgMap)
                  }
                }
              })
            } else {
                Logger.d(tag, "city is " + MemoryCache.get("city", context) + " by memory cache")
                // Both cached values are cast to String, so city and address must be cached as
                // strings.
                val city = MemoryCache.get("city", context) as String
                imgMap["city"] = city
              val address = MemoryCache.get("address", context) as String
              imgMap["address"] = address
              if (cropping && !isMultiple) {
                result.pushMap(MapUtil().toWritableMap(imgMap))
                callback.handler(result)
                // return@thread ends the whole worker loop, not just this item.
                return@thread
              } else {
                emitFile(context, "media-select-end", imgMap)
              }
            }
          }
          if ("video" == mime) {
            // Shared by the compress callback and the catch below, so only the first report for
            // this video counts.
            val responded = AtomicBoolean(false)
            try {
              // Any exception from here through the compressVideo call lands in the catch below
              // and is reported with the default stage validate.
              VideoValidation.requireVideo(filePath)
            var videoSize = 50
            if (params.hasKey("maxSize")) {
              videoSize = params.getInt("maxSize")
            }
            // maxSize is in megabytes, e.g. the default 50 gives 52,428,800 bytes; the product is
            // Int arithmetic, so it stays in range only for values below 2048.
            val exceedMaxBySize = pathFile.length() >= (videoSize * 1024 * 1024)
            if (exceedMaxBySize && !warnings) {
              warnings = true
              emitWarning(context,"media-convert-large-video")
            }
            // Compression writes to a fresh file, and exceedMaxBySize is passed on to
            // compressVideo.
            val convertPath = FileUtil.generateFile(context, "Videos", extension)
            FileUtil.compressVideo(filePath, convertPath.absolutePath, exceedMaxBySize, object : Callback {
              override fun handler(message: Any?) {
                // compressVideo's callback may fire more than once, and the catch below may also
                // report. The flag lets only the first report count, so one video never moves
                // emittedCount twice.
                if (!responded.compareAndSet(false, true)) {
                  return
                }
                try {
                  // Result building runs on the batch executor; if that executor is already shut
                  // down, execute throws and the catch reports the video, which emitVideoFailure
                  // drops once the batch is complete.
                  executor.execute {
                    // a false result means compression failed, so the copied original is used
                    val convertAfterUri = if (message == false) filePath else convertPath.absolutePath
                    try {
                      val map = VideoResultBuilder.build(context, convertAfterUri)
                      emitFile(context, "media-select-end", map)
                    } catch (e: Exception) {
                      Logger.e(tag, e)
                      emitVideoFailure(context, e)
                    }
                  }
                } catch (e: Exception) {
                  Logger.e(tag, e)
                  emitVideoFailure(context, e)
                }
              }
            })
            } catch (e: Exception) {
              Logger.e(tag, e)
              if (responded.compareAndSet(false, true)) {
                emitVideoFailure(context, e)
              }
            }
          }
        }
      }
    }
    // If the worker thread dies from an uncaught exception, the executor is shut down and React
    // Native receives a media-exception error followed by media-select-end, however many items
    // were counted.
    thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, _ ->
      executor.shutdown()
      val warningMap = Arguments.createMap()
      warningMap.putString("type", "media-exception")
      EventSender.emit(context, "media-select-error", warningMap)
      EventSender.emit(context, "media-select-end", Arguments.createMap())
    }
    thread.start()
  }

  /**
   * Reports one video as invalid: a media-select-error with code MEDIA_VIDEO_INVALID and the given
   * stage, then an emitFile call named media-video-invalid that counts the item without raising
   * notExistsCount or videoErrorCount. Because it is synchronized on this instance like emitFile,
   * the nested call re-enters the same lock.
   */
  @Synchronized
  private fun emitVideoFailure(context: ReactContext, error: Exception, stage: String = "validate") {
    // Once the batch is complete, late failures send nothing at all.
    if (this.emittedCount >= this.fileCount) {
      return
    }
    val errorMap = Arguments.createMap()
    errorMap.putString("type", "media-exception")
    errorMap.putString("code", "MEDIA_VIDEO_INVALID")
    errorMap.putString("action", "pick")
    errorMap.putString("mediaType", "video")
    errorMap.putString("stage", stage)
    errorMap.putString("message", error.message)
    EventSender.emit(context, "media-select-error", errorMap)
    emitFile(context, "media-video-invalid", HashMap<String, Any>())
  }

  /**
   * after finished send the select image event
   *
   * @param context react native context
   * @param emitName emit event name eg: [media-select-end]
   * @param result emit data
   */
  @Synchronized
  public fun emitFile(context: ReactContext, emitName: String, result: HashMap<*, *>) {
    // Every file in the batch must reach this method exactly once, so emittedCount can count up to
    // fileCount and fire the closing events a single time. Calls made after the count is reached
    // are dropped.
    if (this.emittedCount >= this.fileCount) {
      return
    }
        // Only successful results are forwarded per item, wrapped under a result key; the closing
        // event sent below uses the same name with an empty map.
        if ("media-select-end" == emitName) {
            val resultMap = Arguments.createMap()
            resultMap.putMap("result", MapUtil().toWritableMap(result))
            Logger.d(tag, "select image success emit react native " + resultMap);
            EventSender.emit(context, emitName, resultMap)
        }
    if ("media-not-exists" == emitName) {
      Logger.d(tag, "media-not-exists")
      this.notExistsCount += 1
    }
    if ("media-video-thumbnail-error" == emitName) {
      Logger.d(tag, "media-video-thumbnail-error")
      this.videoErrorCount += 1
    }
    // Every accepted call counts one item, whatever its name. E.g. with 3 items and one not-exists
    // report, the third call sends a media-not-exists summary with count 1 and then the closing
    // event.
    this.emittedCount += 1
    Logger.d(tag, "emit file new index " + this.emittedCount)
    if (this.fileCount == this.emittedCount) {
      if (this.notExistsCount > 0) {
        val warningMap = Arguments.createMap()
        warningMap.putString("type", "media-not-exists")
        warningMap.putString("count", this.notExistsCount.toString())
        Logger.d(tag, "send media-select-error " + emitName)
        EventSender.emit(context, "media-select-error", warningMap)
      }
      if (this.videoErrorCount > 0) {
        val warningMap = Arguments.createMap()
        warningMap.putString("type", "media-video-thumbnail-error")
        warningMap.putString("count", this.videoErrorCount.toString())
        Logger.d(tag, "send media-select-error " + emitName)
        EventSender.emit(context, "media-select-error", warningMap)
      }
      //normal send media-select-end event
      Logger.d(tag, "send media-select-end")
      // shutdown lets queued video tasks finish but rejects new ones.
      videoExecutor?.shutdown()
      EventSender.emit(context, "media-select-end", Arguments.createMap())
    }
  }

  /**
   * Only media-convert-large-video is sent, as a media-select-error; other names are ignored, and
   * the counters are never touched.
   */
  private fun emitWarning(context: ReactContext, emitName: String) {
    if ("media-convert-large-video" == emitName) {
      val warningMap = Arguments.createMap()
      warningMap.putString("type", emitName)
      Logger.d(tag, "send media-select-error " + emitName)
      EventSender.emit(context, "media-select-error", warningMap)
    }
  }

  /**
   * Holds the same defaults as pick's fallbacks; pick itself writes to the imported
   * PickerScreenOptions, not to this object.
   */
  object PickerOptions {
    var type = "*"
    var multiple = false
    var maxCount = 40
    var duration = 90
  }
}
