/*
 * Delegates entirely to releaseRecorder, with nothing added for this case.
 */
package cn.raltalin.light.media

internal suspend fun VideoRecorderActivity.releaseRecorderAfterFailure() {
    releaseRecorder()
}
