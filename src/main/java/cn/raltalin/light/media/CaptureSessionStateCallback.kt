/*
 * Resumes a suspended session setup with the configured capture session. If configuration fails,
 * it resumes with an exception naming the device instead.
 */
package cn.raltalin.light.media

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import com.tallevik.logger.Logger
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class CaptureSessionStateCallback(
    private val cont: CancellableContinuation<CameraCaptureSession>,
    private val device: CameraDevice
) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(session: CameraCaptureSession) {
        // A session that nobody is waiting for is closed at once.
        if (cont.isActive) cont.resume(session) else session.close()
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        RuntimeException("Camera ${device.id} session configuration failed").also {
            Logger.e("media", it)
            // The session is closed before resuming. With no active continuation, the failure is
            // only logged.
            session.close()
            if (cont.isActive) {
                cont.resumeWithException(it)
            }
        }
    }
}
