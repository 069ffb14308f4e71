/*
 * Captures the current frame of a SurfaceView into a bitmap the size of the view and hands it,
 * along with the helper thread, to a callback.
 */
package com.tallevik.ezviz

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.PixelCopy
import android.view.SurfaceView

class EzvizUtil {
  fun getBitMapFromSurfaceView(
    videoView: SurfaceView,
    callback: (bitmap: Bitmap, handlerThread: HandlerThread?) -> Unit
  ) {
    // createBitmap throws if the width or height is zero, so the view must already be laid out.
    val bitmap = Bitmap.createBitmap(
      videoView.width,
      videoView.height,
      Bitmap.Config.ARGB_8888
    )

    // The thread is started before either branch and is passed to the callback rather than quit
    // here.
    val handlerThread = HandlerThread("PixelCopier")
    handlerThread.start()

    // Above API 23, PixelCopy copies the surface and reports back on the helper thread, and the
    // callback runs only on SUCCESS; otherwise the view is drawn onto a canvas on the calling
    // thread.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
      PixelCopy.request(
        videoView,
        bitmap,
        { copyResult ->
          if (copyResult == PixelCopy.SUCCESS) {
            callback(bitmap, handlerThread)
          }
        },
        Handler(handlerThread.looper)
      )
    } else {
      val canvas = Canvas(bitmap)
      videoView.draw(canvas)
      callback(bitmap, handlerThread)
    }
  }
}
