package cn.raltalin.light.media

import android.media.MediaMetadataRetriever
import cn.raltalin.light.util.FileUtil

object VideoValidation {
  /**
   * Throws unless path names a non-empty file that holds a video track.
   */
  fun requireVideo(path: String) {
    require(!FileUtil.isEmptyFile(path)) { "Video file is missing or empty: $path" }
    val retriever = MediaMetadataRetriever()
    try {
      retriever.setDataSource(path)
      require(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes") { "No video track in $path" }
    } finally {
      retriever.release()
    }
  }
}
