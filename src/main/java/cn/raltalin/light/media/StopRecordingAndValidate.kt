package cn.raltalin.light.media

import java.io.File

/**
 * Stop recording and validate generated file
 */
internal suspend fun VideoRecorderActivity.stopRecordingAndValidate(): String {
    // The recorder must be stopped before it is released.
    recorder.stop()
    releaseRecorder()

    // The file is checked before and after syncing. If sync returns the same path, nothing is
    // deleted.
    VideoValidation.requireVideo(outputFileName)
    val validatedFileName = outputFileName
    outputFileName = helper.syncAudioVideo(this, outputFileName)
    VideoValidation.requireVideo(outputFileName)

    // If sync return a new file, we should delete the previous one
    if (outputFileName != validatedFileName) {
        File(validatedFileName).delete()
    }

    return outputFileName
}
