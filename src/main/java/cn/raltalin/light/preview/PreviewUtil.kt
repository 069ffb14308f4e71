package cn.raltalin.light.preview

import android.content.Intent
import android.webkit.MimeTypeMap
import cn.raltalin.light.util.FileUtil
import com.facebook.react.bridge.ReactContext

class PreviewUtil {
  private val tag = "preview"

  @Throws(Exception::class)
  fun open(
    context: ReactContext,
    path: String,
    fileExt: String,
    autoSave: Boolean,
  ) {
    val activity = context.currentActivity
      ?: throw Exception("E_ACTIVITY_DOES_NOT_EXIST")
    // The text after the last dot, lower-cased. A name without one leaves text that no type
    // matches, so the MIME type is null and the exception below is thrown.
    val ext = path.substringAfterLast(".").lowercase()
    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)

    if (mimeType == null || "" == mimeType) throw Exception("DOESNOTSUPPORT (MIME TYPE IS EMPTY)")

    val intent = Intent(Intent.ACTION_VIEW)
    val uri = FileUtil.uriFromFile(activity, path)

    intent.setDataAndType(uri, mimeType)
    // setFlags replaces every flag, so the URI grant flags must be added after this line.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

    activity.startActivity(intent)
  }
}
