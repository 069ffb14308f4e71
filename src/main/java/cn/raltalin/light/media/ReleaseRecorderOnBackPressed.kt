/*
 * Delegates straight to releaseRecorder, with no extra steps here.
 */
package cn.raltalin.light.media

internal suspend fun VideoRecorderActivity.releaseRecorderOnBackPressed() {
    releaseRecorder()
}
