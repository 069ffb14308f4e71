/*
 * Opens uCrop on a local image, with a newly generated file as the destination, and later reads
 * the cropped file's path back from the result Intent. The crop defaults to a square; a positive
 * width and height replace the ratio and cap the output size. Free-style cropping is off, and only
 * scaling is allowed on the first gesture tab.
 */
package com.tallevik.media

import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.tallevik.logger.Logger
import com.tallevik.util.Constant
import com.tallevik.util.FileUtil
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import java.io.File

class CroppingUtil {
  private val tag = "media"
  fun crop(context: ReactContext, path: String, params: ReadableMap) {
    val activity = context.currentActivity
    if (activity == null) {
      Logger.e(tag,"E_ACTIVITY_DOES_NOT_EXIST")
      throw MediaException(-1, "Activity doesn't exist")
    }
    Logger.d(tag,"crop", path, params)
    // -1 marks an absent size. If either value is missing or not positive, the crop stays 1:1; for
    // example, 800 and 600 give 4:3 with output at most 800 x 600.
    val width = if (params.hasKey("width")) params.getInt("width") else -1
    val height = if (params.hasKey("height")) params.getInt("height") else -1
    val destination = FileUtil.generateImageFile(context)

    var uCrop: UCrop =
      UCrop.of(Uri.fromFile(File(path)), Uri.fromFile(destination))
        .withAspectRatio(1F,1F)
    if (width > 0 && height > 0) {
      uCrop = uCrop
        .withAspectRatio(width.toFloat(), height.toFloat())
        .withMaxResultSize(width, height)
    }

    val options: UCrop.Options = UCrop.Options()
    options.setFreeStyleCropEnabled(false)
    options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.NONE, UCropActivity.NONE)

    uCrop = uCrop.withOptions(options)
    uCrop.start(activity, Constant.MEDIA_REQUEST_CROP)
  }

  /**
   * A null Intent is a cancel. On RESULT_ERROR the error is only logged, and the path is still
   * read from the output, which may be null.
   */
  fun getResult(resultCode: Int, data: Intent?): String? {
    if (data == null) {
      Logger.d(tag,"cancel crop")
      return null
    }
    if (resultCode == UCrop.RESULT_ERROR) {
      val error: Throwable? = UCrop.getError(data)
      Logger.e(tag,error)
    }
    val result = UCrop.getOutput(data)
    val path: String? = result?.path
    Logger.d(tag,"crop success", path)
    return path
  }
}
