/*
 * Copies the current frame of a SurfaceView into a new bitmap and passes it to a callback together
 * with a started HandlerThread. This method never stops that thread.
 */
package cn.raltalin.light.ezviz

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.PixelCopy
import android.view.SurfaceView

class EzvizUtil {
  /*
  * SurfaceView没法直接保存bitMap
  * 因为surfaceFlinger 的渲染是在独立的线程中渲染的
  * 如果 canvas.draw(surfaceView)，那么图片是遮罩层的
  * */
  fun getBitMapFromSurfaceView(
    videoView: SurfaceView,
    callback: (bitmap: Bitmap?, handlerThread: HandlerThread) -> Unit
  ) {
    // createBitmap throws when the view has no size yet, for example when its width or height is
    // 0.
    val bitmap =
      Bitmap.createBitmap(videoView.width, videoView.height, Bitmap.Config.ARGB_8888)
    // Create a handler thread to offload the processing of the image.
    val handlerThread = HandlerThread("PixelCopier")
    //callBack方法在子线程中运行
    handlerThread.start()
    // Above API 23, PixelCopy reads the composited surface and runs the callback on the worker
    // thread, with null if the copy fails. Older versions draw the view and call back
    // synchronously on the calling thread.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
      PixelCopy.request(
        videoView,
        bitmap, { res ->
          if (res == PixelCopy.SUCCESS) {
            callback(bitmap, handlerThread)
          } else {
            callback(null, handlerThread)
          }
        }, Handler(handlerThread.looper)
      )
    } else {
      val canvas = Canvas(bitmap)
      videoView.draw(canvas)
      callback(bitmap, handlerThread)
    }
  }
}
