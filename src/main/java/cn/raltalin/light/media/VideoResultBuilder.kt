package cn.raltalin.light.media

import android.content.Context
import cn.raltalin.light.util.FileUtil

object VideoResultBuilder {
  /**
   * The result of one video: its path, type "video" and a JPEG of its first frame as thumbnail.
   */
  fun build(context: Context, path: String): HashMap<String, Any> {
    val thumbnail = FileUtil.thumbnail(path) ?: throw IllegalStateException("No frame in $path")
    val thumbnailPath = FileUtil.saveImageToFile(context, thumbnail, 100)
    thumbnail.recycle()
    return hashMapOf("path" to path, "type" to "video", "thumbnail" to thumbnailPath)
  }
}
