/*
 * Only forwards to releaseRecorder, adding no teardown of its own.
 */
package cn.raltalin.light.media

internal suspend fun VideoRecorderActivity.releaseRecorderOnDestroy() {
    releaseRecorder()
}
