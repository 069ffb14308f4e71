package cn.raltalin.light.media

import android.view.OrientationEventListener
import com.tallevik.logger.Logger

class VideoRecorderOrientationListener(private val activity: VideoRecorderActivity) :
    OrientationEventListener(activity) {

    override fun onOrientationChanged(angle: Int) {
        // ORIENTATION_UNKNOWN (device lying flat) is ignored, so the last rotation is kept.
        if (angle == ORIENTATION_UNKNOWN) return

        // Map the device angle to the rotation to apply
        activity.orientation = when (angle) {
            in 45 until 135 -> 270

            in 135 until 225 -> 180

            in 225 until 315 -> 90

            else -> 0
        }
        Logger.d("media", "Detected rotation: ${activity.orientation}\u00b0")
    }
}
