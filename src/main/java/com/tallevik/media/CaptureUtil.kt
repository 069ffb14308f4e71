/*
 * Launches camera activities from the current React activity and turns their results into React
 * arrays that hold zero or one map. captureImage starts the system camera with a newly generated
 * file as the output and returns that file's path. The caller must keep that path and pass it to
 * getImageResult as original, because the photo is read from that file and not from the result
 * Intent. captureVideo starts VideoRecorderActivity, and getVideoResult reads back the path extra
 * that activity returns.
 */
package com.tallevik.media

import android.content.Intent
import android.provider.MediaStore
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.tallevik.logger.Logger
import com.tallevik.util.Constant
import com.tallevik.util.FileUtil
import com.tallevik.util.MapUtil
import java.io.File
import java.util.HashMap

class CaptureUtil {
  private var tag = "CaptureUtil"
  /**
   * Throws MediaException -1 when no activity is attached, before any file is generated.
   */
  fun captureImage(context: ReactContext): String {
    val activity = context.currentActivity
    if (activity == null) {
      Logger.e(tag,"E_ACTIVITY_DOES_NOT_EXIST")
      throw MediaException(-1, "Activity doesn't exist")
    }
    Logger.d(tag,"captureImage")
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    val file = FileUtil.generateImageFile(context)
    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.uriFromFile(context, file.absolutePath))
    Logger.d(tag,"captureImage startActivity", intent)
    activity.startActivityForResult(intent, Constant.MEDIA_REQUEST_CAPTURE_IMAGE)
    return file.absolutePath
  }

  fun captureVideo(context: ReactContext, params: ReadableMap) {
    val activity = context.currentActivity
    if (activity == null) {
      Logger.e(tag,"E_ACTIVITY_DOES_NOT_EXIST")
      throw MediaException(-1, "Activity doesn't exist")
    }
    Logger.d(tag,"captureVideo", params)
    val intent = Intent(activity, VideoRecorderActivity::class.java)
    // Defaults: 90 for duration, 720 x 720, and a bitrate of 3,000,000. The frame rate is always
    // 30.
    val maxDuration = if (params.hasKey("duration")) params.getInt("duration") else 90
    val videoHeight = if (params.hasKey("videoHeight")) params.getInt("videoHeight") else 720
    val videoWidth = if (params.hasKey("videoWidth")) params.getInt("videoWidth") else 720
    val videoBitRate = if (params.hasKey("videoBitRate")) params.getInt("videoBitRate") else 3000000
    intent.putExtra("width", videoWidth)
    intent.putExtra("height", videoHeight)
    intent.putExtra("bitrate", videoBitRate)
    intent.putExtra("duration", maxDuration)
    intent.putExtra("fps", 30)
    Logger.d(tag,"captureVideo startActivity", intent)
    activity.startActivityForResult(intent, Constant.MEDIA_REQUEST_CAPTURE_VIDEO)
  }

  /**
   * Returns an empty array when the file at original does not exist, which is treated as a
   * cancelled capture.
   */
  fun getImageResult(context: ReactContext, locations: HashMap<String, Any>, params: ReadableMap, original: String): WritableArray {
    Logger.d(tag,"getImageResult", locations, params, original)
    val result = Arguments.createArray()
    val resize = if (params.hasKey("size")) params.getInt("size") else 1000
    if (File(original).exists()) {
      val map = FileUtil.getExif(original)
      // The location entries are merged after the EXIF data, so a key present in both takes the
      // location value.
      map.putAll(locations)
      // getExif must supply orientation as an Int, or the cast throws. The image is resized within
      // size x size, 1000 by default.
      val bitmap = FileUtil.resize(original, resize.toDouble(), resize.toDouble(), map["orientation"] as Int)
      val localPath = FileUtil.saveImageToFile(context, bitmap, 100)
      map["path"] = localPath
      map["type"] = "image"
      map["height"] = bitmap.height
      map["width"] = bitmap.width
      result.pushMap(MapUtil().toWritableMap(map))
      // Recycled only after the image is saved and its width and height are copied into the map.
      bitmap.recycle()
      Logger.d(tag,"getImageResult success", map)
    } else {
      Logger.d(tag,"cancelCapture")
    }
    return result
  }

  fun getVideoResult(context: ReactContext, data: Intent?): WritableArray {
    val result = Arguments.createArray()
    Logger.d(tag,"getVideoResult", data)
    if (data == null) {
      Logger.d(tag,"cancel getVideoResult")
      return result
    }
    val map = Arguments.createMap()
    // Throws if the result Intent has no path extra; a null Intent returns an empty array as a
    // cancel.
    val path = data.getStringExtra("path")!!
    val thumbnail = FileUtil.thumbnail(path)
    val thumbnailPath = FileUtil.saveImageToFile(context, thumbnail, 100)
    thumbnail.recycle()
    map.putString("path", path)
    map.putString("type", "video")
    map.putString("thumbnail", thumbnailPath)
    Logger.d(tag,"getVideoResult success", map)
    result.pushMap(map)
    return result
  }
}
