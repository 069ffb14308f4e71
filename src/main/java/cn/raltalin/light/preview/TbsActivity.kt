/*
 * Shows the file named by the intent's "path" extra in a Tencent TbsReaderView, or reveals a "not
 * supported" layout when the reader rejects the "extension" extra. onCreate creates the reader and
 * opens the file, and onDestroy stops that same reader.
 */
package cn.raltalin.light.preview

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.tallevik.logger.Logger
import com.tallevik.R

import com.tencent.smtt.sdk.TbsReaderView

class TbsActivity : AppCompatActivity() {

    private lateinit var reader: TbsReaderView
    private val tag = "preview"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_viewer)
        val filePath = intent.getStringExtra("path")
        // The reader is created before the extension check, so onDestroy always has a reader to
        // stop, even when the file is never opened.
        reader = TbsReaderView(this) { _, _, _ -> }

        val extension = intent.getStringExtra("extension")
        // Only the extension extra decides support here; the file path is not checked.
        if (reader.preOpen(extension, false)) {
            Logger.d(tag, "Open with tbs reader view")
            // The reader fills the container in both directions.
            findViewById<FrameLayout>(R.id.tbsView).addView(reader, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
            val bundle = Bundle()
            bundle.putString("filePath", filePath)
            // The reader gets the app's cache directory under the "tempPath" key.
            bundle.putString("tempPath", cacheDir.absolutePath)
            reader.openFile(bundle)
        } else {
            Logger.e(tag, "Fail to open the file $filePath")
            findViewById<LinearLayout>(R.id.notSupportLayout).visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        reader.onStop()
    }
}
