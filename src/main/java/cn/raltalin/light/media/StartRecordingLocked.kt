/*
 * Under recorderMutex, sets up the recorder on the IO dispatcher. It then starts the chronometer
 * only when the recording state accepts the switch. Any exception is passed to failRecording.
 */
package cn.raltalin.light.media

import com.tallevik.logger.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun VideoRecorderActivity.startRecordingLocked() {
    recorderMutex.withLock {
        try {
            withContext(Dispatchers.IO) {
                prepareRecorder()
            }
            if (recordingState.markRecording()) {
                Logger.d("media", "recording started: $outputFileName")
                startChronometer()
            }
        } catch (e: Exception) {
            failRecording(e, "start")
        }
    }
}
