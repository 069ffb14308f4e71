/*
 * Launches image or video capture from the React context's current activity and turns the captured
 * file into a React array of maps. captureImage creates the target file before the camera starts
 * and returns its path. The caller must keep that path and pass it to getImageResult as original
 * once the result for MEDIA_REQUEST_CAPTURE_IMAGE arrives. captureVideo starts
 * VideoRecorderActivity, and getVideoResult reads the "path" extra from the returned Intent.
 */
package cn.raltalin.light.media

import android.content.Intent
import android.provider.MediaStore
import cn.raltalin.light.util.FileUtil
import com.tallevik.util.Constant
import com.tallevik.util.MapUtil
import com.tallevik.logger.Logger
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.tallevik.media.MediaException
import java.io.File
import java.io.IOException

class CaptureUtil {
  private var tag = "CaptureUtil"

  /**
   * Throws MediaException with code -1 if there is no current activity. The path is returned right
   * away, while the photo does not exist yet.
   */
  fun captureImage(context: ReactContext, cameraType: String?): String {
    val currentActivity = context.currentActivity
    if (currentActivity == null) {
      Logger.e(tag,"E_ACTIVITY_DOES_NOT_EXIST")
      throw MediaException(-1, "Activity doesn't exist")
    }

    // 创建保存照片的文件，并获取文件路径
    Logger.d(tag,"captureImage")
    val photo: File = FileUtil.generateImageFile(context)
    val intent: Intent
    // Only "custom" uses the in-app CameraActivity, which gets a plain path. Any other value, null
    // included, uses the system camera, which gets a Uri from FileUtil.uriFromFile.
    if (cameraType == "custom") {
      intent = Intent(context, CameraActivity::class.java)
      intent.putExtra("filePath", photo.absolutePath)
    } else {
      intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
      intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.uriFromFile(context, photo.absolutePath))
    }
    Logger.d(tag,"captureImage startActivity",intent)
    currentActivity.startActivityForResult(intent, Constant.MEDIA_REQUEST_CAPTURE_IMAGE) // 调用相机

    return photo.absolutePath
  }

  fun captureVideo(context: ReactContext, params: ReadableMap) {
    val currentActivity = context.currentActivity
    if (currentActivity == null) {
      Logger.e(tag,"E_ACTIVITY_DOES_NOT_EXIST")
      throw MediaException(-1, "Activity doesn't exist")
    }
    Logger.d(tag,"captureVideo",params)

    val intent = Intent(currentActivity, VideoRecorderActivity::class.java)
    // Each missing key falls back to a default: 90 for duration, 720 × 720 for size and 3000000
    // for bitrate. The frame rate is always 30.
    val duration = if (params.hasKey("duration")) params.getInt("duration") else 90
    val videoHeight = if (params.hasKey("videoHeight")) params.getInt("videoHeight") else 720
    val videoWidth = if (params.hasKey("videoWidth")) params.getInt("videoWidth") else 720
    val videoBitRate = if (params.hasKey("videoBitRate")) params.getInt("videoBitRate") else 3000000

    intent.putExtra("width", videoWidth)
    intent.putExtra("height", videoHeight)
    intent.putExtra("bitrate", videoBitRate)
    intent.putExtra("duration", duration)
    intent.putExtra("fps",30)
    Logger.d(tag,"captureVideo startActivity",intent)
    currentActivity.startActivityForResult(intent, Constant.MEDIA_REQUEST_CAPTURE_VIDEO)
  }

  /**
   * A missing original file is treated as a cancelled capture and gives an empty array. Otherwise
   * the result holds one map, and size (default 1000) is passed as both the width and height
   * arguments of FileUtil.resize.
   */
  fun getImageResult(context: ReactContext, locations: HashMap<String, Any>, params: ReadableMap, original: String): WritableArray {
    Logger.d(tag,"getImageResult",locations,params,original)
    val result: WritableArray = Arguments.createArray()
    val size = if (params.hasKey("size")) params.getInt("size") else 1000
    val originalImage= File(original)
    if(originalImage.exists()){
      // 获取Exif信息
      val exif: HashMap<String, Any> = FileUtil.getExif(original)
      // Location entries replace any Exif entries that have the same key.
      exif.putAll(locations)

      // 压缩图片到合适的尺寸
      val resizedBitmap = FileUtil.resize(original, size.toDouble(), size.toDouble(), exif["orientation"] as Int)

      // 将Bitmap保存为文件
      val uri = FileUtil.saveImageToFile(context,resizedBitmap,100)
      // These four entries overwrite any Exif values of the same name. The width and height are
      // those of the resized bitmap, not the original photo.
      exif["path"] = uri
      exif["type"] = "image"
      exif["height"] = resizedBitmap.getHeight()
      exif["width"] = resizedBitmap.getWidth()

      result.pushMap(MapUtil().toWritableMap(exif))
      // 出于节省内存考虑，最后在不使用时，释放位图。
      resizedBitmap.recycle()
      Logger.d(tag,"getImageResult success",exif)
    } else {
      Logger.d(tag,"cancelCapture")
    }
    return result
  }

  @Throws(IOException::class)
  fun getVideoResult(context: ReactContext,data: Intent?): WritableArray {
    val result: WritableArray = Arguments.createArray()

    Logger.d(tag,"getVideoResult",data)
    if (data === null) {
      Logger.d(tag,"cancel getVideoResult")
      return result
    } else {
      data.getStringExtra("path")?.let {
        val map: WritableMap = MapUtil().toWritableMap(VideoResultBuilder.build(context, it))
        Logger.d(tag,"getVideoResult success",map)
        result.pushMap(map)
      } ?: throw IllegalArgumentException("Missing video output path")
    }
    return result
  }
}
