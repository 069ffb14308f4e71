/*
 * Opens the system content picker with multiple selection, limited to Word, Excel, PowerPoint and
 * PDF types. The Intent returned is handed to getFileResult. getFileResult builds one map per
 * chosen Uri through getFileInfo, which copies files of up to 25 MiB into local storage with
 * FileUtil.saveOriginalFile and reports larger ones by name and size only.
 */
package cn.raltalin.light.media

import android.content.Intent
import android.net.Uri
import cn.raltalin.light.util.FileUtil
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.tallevik.logger.Logger

class FilePickerUtil {

  private var tag = "FilePickerUtil"
  private val DOC = "application/msword"
  private val XLS = "application/vnd.ms-excel"
  private val PPT = "application/vnd.ms-powerpoint"
  private val XLS1 = "application/x-excel"
  private val DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
  private val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
  private val PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation"
  private val PDF  = "application/pdf"

  fun show(context: ReactContext) {
    val currentActivity = context.currentActivity
    val intent = Intent(Intent.ACTION_GET_CONTENT)
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    val mimeTypes = arrayOf(DOC, DOCX, PDF, PPT, PPTX,
      XLS, XLS1, XLSX)
    intent.setType("application/*")
    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
    // If there is no current activity, nothing is launched and no error is raised. Code that
    // handles the result has to match request code 111.
    currentActivity?.startActivityForResult(intent, 111)
  }

  fun getFileResult(context: ReactContext,data: Intent?): WritableArray {
    val result: WritableArray = Arguments.createArray()

    Logger.d(tag,"getFileResult",data)
    if (data === null) {
      Logger.d(tag,"cancel getFileResult")
    } else{
      // ClipData is checked first because multiple selection returns the URIs there. If both
      // clipData and data are null, the array stays empty.
      if (data.clipData != null) {// 处理选择多个文件
        val clipData = data.clipData
        val count = clipData!!.itemCount
        Logger.d(tag,"url count ：  $count")
        // 用于获取多个选择的文件的URI，然后取得其中的文件信息。
        for (i in 0 until count) {
          val uri = clipData.getItemAt(i).uri
          val fileInfo: WritableMap = getFileInfo(context, uri)
          result.pushMap(fileInfo)
        }
      } else if (data.data != null) {// 只选择了一个文件
        val uri = data.data
        val fileInfo: WritableMap = getFileInfo(context, uri!!)
        result.pushMap(fileInfo)
      }
    }
    return result
  }

  private fun getFileInfo(context: ReactContext,uri: Uri): WritableMap {
    val fileInfo: WritableMap = Arguments.createMap()
    // The cast is unchecked, and a value that is not a String fails only when it is read.
    val uriInfo = FileUtil.getFileInfoByUri(context, uri) as Map<String, String>
    val fileSize = uriInfo["size"]?.toDouble()
    val filename = uriInfo["filename"]
    // The limit is 26214400 bytes. A file of 30000000 bytes gets fileSize, type and name but no
    // path. An unknown size goes to the copy branch.
    if ((fileSize != null) && fileSize > (25 * 1024 * 1024)) {
      Logger.d(tag,"fileSize is too big",fileSize)
      fileInfo.putDouble("fileSize",fileSize)
      fileInfo.putString("type","file")
      fileInfo.putString("name",filename)
    }else{
      var extension = ""
      val filePath = if (filename != null) {
        // The extension is the text after the last dot, so "report.pdf" gives "pdf" and a name
        // with no dot gives an empty string.
        extension = filename.substringAfterLast('.', "")
        Logger.d(tag,"extension",extension)
        FileUtil.saveOriginalFile(context,uri,extension)
      } else {
        ""
      }
      fileInfo.putString("path",filePath)
      fileInfo.putString("type","file")
      fileInfo.putString("name",filename)
      if (fileSize != null) {
        fileInfo.putDouble("fileSize",fileSize)
      }
      Logger.d(tag,"getFileResult success",fileInfo)
    }
    return fileInfo
  }
}
