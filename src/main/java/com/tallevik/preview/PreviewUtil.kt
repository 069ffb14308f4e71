/*
 * Opens a local file for preview from a React Native context. initX5 starts the Tencent X5
 * environment and its callbacks only log. open sends files whose extension TbsReaderView supports
 * to the in-app TbsActivity, and hands all other files to an external ACTION_VIEW intent typed by
 * MIME. Failures reach the caller as thrown Exceptions with code-like messages.
 */
package com.tallevik.preview

import android.app.Application
import android.content.Intent
import android.webkit.MimeTypeMap

import com.facebook.react.bridge.ReactContext
import com.tallevik.logger.Logger
import com.tallevik.util.FileUtil
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsReaderView

class PreviewUtil {
    private val tag = "preview"

    fun initX5(context: Application) {
        Logger.d(tag, "init x5")
        // No state is kept from these callbacks, so open never checks whether init has finished or
        // succeeded.
        QbSdk.initX5Environment(context, object : QbSdk.PreInitCallback {
            override fun onViewInitFinished(status: Boolean) {
                if (status) Logger.d(tag, "TBS view init finished")
                else Logger.d(tag, "TBS view init failed")
            }

            override fun onCoreInitFinished() {
                Logger.d(tag, "TBS core init finished")
            }
        })
    }

    @Throws(Exception::class)
    fun open(context: ReactContext, path: String, name: String) {
        // Both branches need a running activity to start from, so without one nothing is opened.
        val activity = context.currentActivity
            ?: throw Exception("E_ACTIVITY_DOES_NOT_EXIST")
        // The text after the last dot, lower-cased. A name without one leaves text that no type matches.
        val extension = path.substringAfterLast(".").lowercase()
        // For example, "report.PDF" gives "pdf", which is passed on as the extension extra that
        // TbsActivity reads.
        if (TbsReaderView.isSupportExt(context, extension)) {
            val intent = Intent(activity, TbsActivity::class.java)
            intent.putExtra("path", path)
            intent.putExtra("name", name)
            intent.putExtra("extension", extension)
            activity.startActivity(intent)
        }
        else {
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            // An extension the MIME map does not know, or one that maps to an empty type, cannot
            // be handed to another app, so it is rejected here.
            if(mimeType == null || "" == mimeType) {
                throw Exception("DOESNOTSUPPORT (MIME TYPE IS EMPTY)")
            }

            val intent = Intent(Intent.ACTION_VIEW)
            val uri = FileUtil.uriFromFile(activity, path)
            intent.setDataAndType(uri, mimeType)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The read and write grant flags let the receiving app use the URI built from the path
            // for this intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            activity.startActivity(intent)
        }
    }
}
