/*
 * Creates a new output file and recorder, then prepares the recorder, aims the repeating camera
 * request at it and starts it, noting the start time. Later recorder errors go to failRecording.
 */
package cn.raltalin.light.media

import android.os.SystemClock
import cn.raltalin.light.util.FileUtil

internal fun VideoRecorderActivity.prepareRecorder() {
    val outputFile = FileUtil.generateVideoFile(this)
    outputFileName = outputFile.absolutePath
    recorder = createRecorder(recorderSurface, outputFileName)
    recorderReleased = false
    recorder.setOnErrorListener { _, what, extra ->
        failRecording(
            IllegalStateException("Recorder error: $what/$extra"),
            "record"
        )
    }
    recorder.prepare()
    session.setRepeatingRequest(createRecordRequest(), null, cameraHandler)
    recorder.start()
    recordingStartMillis = SystemClock.elapsedRealtime()
}
