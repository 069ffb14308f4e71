/*
 * Shows a file inside the app with TbsReaderView, using the path and extension extras that
 * PreviewUtil.open sets. When preOpen accepts the extension, the reader is attached full size to
 * the tbsView frame and opened; otherwise the not-supported layout is shown instead. The reader is
 * created in every onCreate, so onDestroy can always stop it.
 */
package com.tallevik.preview

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.tallevik.R
import com.tallevik.logger.Logger
import com.tencent.smtt.sdk.TbsReaderView

class TbsActivity: AppCompatActivity() {
    private lateinit var reader: TbsReaderView
    private val tag = "preview"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_viewer)

        val path = intent.getStringExtra("path")
        // The reader's callback ignores every event it receives.
        reader = TbsReaderView(this) { _, _, _ ->  }

        val extension = intent.getStringExtra("extension")
        // Only when preOpen accepts the extension is the reader attached and given the file.
        if (reader.preOpen(extension, false)) {
            Logger.d(tag, "Open with tbs reader view")
            val tbsView = findViewById<FrameLayout>(R.id.tbsView)
            tbsView.addView(reader, RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT))
            val bundle = Bundle()
            bundle.putString("filePath", path)
            // The app's cache directory is passed to the reader as its temporary path.
            bundle.putString("tempPath", cacheDir.absolutePath)
            reader.openFile(bundle)
        }
        else {
            Logger.e(tag, "Fail to open the file $path")
            findViewById<LinearLayout>(R.id.notSupportLayout).visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs even when the file was not supported, since the reader was still created in
        // onCreate.
        reader.onStop()
    }
}
