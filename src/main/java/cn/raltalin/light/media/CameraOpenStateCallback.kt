/*
 * Bridges the camera2 open callbacks into a suspended coroutine. The opened device or an exception
 * resumes the waiting continuation. Once the continuation is no longer active, failures are routed
 * to the activity's failRecording instead.
 */
package cn.raltalin.light.media

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraDevice
import com.tallevik.logger.Logger
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class CameraOpenStateCallback(
    private val cont: CancellableContinuation<CameraDevice>,
    private val activity: VideoRecorderActivity,
    private val cameraId: String
) : CameraDevice.StateCallback() {
    override fun onOpened(camera: CameraDevice) {
        try {
            // A device that opens after the caller stopped waiting is closed right away rather
            // than left held.
            if (cont.isActive) cont.resume(camera) else camera.close()
        } catch (e: CameraAccessException) {
            activity.failRecording(e, "camera")
        }
    }

    override fun onDisconnected(camera: CameraDevice) {
        // The device is closed first on both the waiting path and the late path.
        camera.close()
        IllegalStateException("Camera disconnected").also {
            if (cont.isActive) {
                cont.resumeWithException(it)
            } else {
                activity.failRecording(it, "camera")
            }
        }
    }

    override fun onError(camera: CameraDevice, error: Int) {
        val exc = activity.helper.formatOpenCameraError(cameraId, error)
        Logger.e("media", exc)
        camera.close()
        // Error and disconnect share one rule: report to the waiter if there is one, otherwise
        // fail the recording.
        if (cont.isActive) cont.resumeWithException(exc) else activity.failRecording(
            exc,
            "camera"
        )
    }
}
