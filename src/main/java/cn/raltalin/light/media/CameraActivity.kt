/*
 * Runs the preview surface's lifecycle on the legacy android.hardware.Camera. surfaceCreated opens
 * the camera and starts the preview, a capture tap takes one picture, and surfaceDestroyed or
 * onDestroy release it. All of these share the camera field, which is null before the surface
 * exists and after release; a tap at those times does nothing.
 */
package cn.raltalin.light.media

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.tallevik.R
import com.tallevik.logger.Logger
import java.io.File

/**
 * In-app camera: shows the back camera and writes one JPEG to the "filePath" extra, then returns
 * RESULT_OK. A failure returns RESULT_CANCELED with its message under "exception".
 */
@Suppress("DEPRECATION")
class CameraActivity : AppCompatActivity(), SurfaceHolder.Callback {
  private val tag = "media"
  private var camera: Camera? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_camera)
    findViewById<SurfaceView>(R.id.cameraPreview).holder.addCallback(this)
    findViewById<ImageButton>(R.id.capture).setOnClickListener { button ->
      val camera = camera ?: return@setOnClickListener
      // Disabled before the shot so a second tap cannot start another takePicture; nothing here
      // enables it again, because success and failure both finish the activity.
      button.isEnabled = false
      camera.takePicture(null, null) { data, _ ->
        try {
          // A missing extra makes getStringExtra return null and the !! throw, so that case also
          // ends cancelled through fail.
          File(intent.getStringExtra("filePath")!!).writeBytes(data)
          setResult(Activity.RESULT_OK)
          finish()
        } catch (e: Exception) {
          fail(e)
        }
      }
    }
  }

  override fun surfaceCreated(holder: SurfaceHolder) {
    try {
      val info = Camera.CameraInfo()
      // The first camera that reports a back-facing lens, else camera 0; with the front camera at
      // 0 and the back at 1, id is 1.
      val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
        Camera.getCameraInfo(it, info)
        info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
      } ?: 0
      // The search leaves info holding the last camera it checked, so it is read again for the
      // chosen id.
      Camera.getCameraInfo(id, info)
      // The preview and the saved JPEG are turned by the sensor's angle, so a portrait shot stays upright.
      camera = Camera.open(id).apply {
        setDisplayOrientation(info.orientation)
        parameters = parameters.apply { setRotation(info.orientation) }
        setPreviewDisplay(holder)
        startPreview()
      }
    } catch (e: Exception) {
      fail(e)
    }
  }

  override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

  override fun surfaceDestroyed(holder: SurfaceHolder) = release()

  override fun onDestroy() {
    release()
    super.onDestroy()
  }

  /**
   * Setting the field to null makes a second call do nothing, so surfaceDestroyed and onDestroy
   * can both run it.
   */
  private fun release() {
    camera?.release()
    camera = null
  }

  private fun fail(e: Exception) {
    Logger.e(tag, e)
    setResult(Activity.RESULT_CANCELED, Intent().putExtra("exception", e.message))
    finish()
  }
}
