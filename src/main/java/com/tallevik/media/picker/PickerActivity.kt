/*
 * Loads the device's images and folders in the background, shows them in two grids and returns the
 * chosen images to the caller. Setup runs in a fixed order: labels, then the loader and the two
 * RecyclerViewManager instances, then the selection observer, then the click handlers, because the
 * last two steps use the managers built by the loader step. The folder button swaps to the folder
 * grid, and picking a folder swaps back with that folder's images. Confirming, either directly or
 * after a preview returns RESULT_OK, packs the current selection into ImageResult items and
 * finishes with RESULT_OK.
 */
package com.tallevik.media.picker

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import cn.raltalin.light.media.viewer.MediaViewerActivity
import com.tallevik.R
import com.tallevik.logger.Logger
import com.tallevik.media.PickerUtil
import com.tallevik.media.picker.entity.ImageResult
import com.tallevik.media.picker.loader.ImageFileLoader
import com.tallevik.media.picker.loader.ImageFileLoaderListener
import com.tallevik.media.picker.model.Folder
import com.tallevik.media.picker.model.Image
import com.tallevik.media.repository.ImagesLiveData
import com.tallevik.media.repository.SelectionLiveData
import com.tallevik.util.Constant
import com.tallevik.util.I18n
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class PickerActivity : AppCompatActivity() {
    private lateinit var imageManager: RecyclerViewManager
    private lateinit var folderManager: RecyclerViewManager
    private lateinit var fileLoader: ImageFileLoader
    private lateinit var selectionLiveData: SelectionLiveData
    private lateinit var recyclerImageView: RecyclerView
    private lateinit var recyclerFolderView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_picker)
        init()
    }

    /**
     * The order matters: setObservation and bindEvents read imageManager and folderManager, which
     * are lateinit and only assigned inside setupLoader, so moving either call earlier throws
     * UninitializedPropertyAccessException.
     */
    private fun init() {
        Logger.d(TAG, "Init picker")

        setI18n()
        setupLoader()
        setObservation()
        bindEvents()
    }

    private fun setI18n() {
        val title: TextView = findViewById(R.id.pickerTitle)
        val cancel: TextView = findViewById(R.id.pickerCancel)
        val finish: TextView = findViewById(R.id.pickerFinish)

        title.text = i18n.t("recent_projects")
        cancel.text = i18n.t("cancel")
        finish.text = i18n.t("finish")
    }

    private fun setupLoader() {
        Logger.d(TAG, "Setup loader")
        val option = PickerUtil.PickerOptions
        Logger.d(
            TAG,
            "get params type: ${option.type} ,maxCount: ${option.maxCount} ," +
                    "multiple: ${option.multiple}, duration: ${option.duration}"
        )

        recyclerImageView = findViewById(R.id.recyclerImageView)
        recyclerFolderView = findViewById(R.id.recyclerFolderView)

        // Each manager owns its own grid and adapters: imageManager only ever shows images and
        // folderManager only ever shows folders.
        imageManager = RecyclerViewManager(recyclerImageView)
        folderManager = RecyclerViewManager(recyclerFolderView)

        fileLoader = ImageFileLoader()
        fileLoader.abortLoadImages()
        // The listener receives the full image list and the folder list in one callback, and
        // option.type is passed through to the loader unchanged.
        fileLoader.loadDeviceImages(applicationContext, object : ImageFileLoaderListener {
            override fun onImageLoaded(images: List<Image>, folders: List<Folder>) {
                // Adapters are attached through runOnUiThread, so the callback may arrive on any
                // thread without touching views from it.
                runOnUiThread {
                    imageManager.setImageAdapter(images)
                    folderManager.setFolderAdapter(folders)
                }
            }

            // On failure the throwable travels back to the caller under the "exception" extra with
            // RESULT_CANCELED, and the picker closes.
            override fun onFailed(throwable: Throwable) {
                Logger.e(TAG, throwable)

                val intent = Intent()
                intent.putExtra("exception", throwable)
                setResult(RESULT_CANCELED, intent)
                finish()
            }
        }, option.type)
    }

    private fun setObservation() {
        Logger.d(TAG, "Setup Observation")

        // Each selection change re-binds the image grid's selection state and updates the counter
        // and finish button, and the list passed in is ignored in favour of
        // selectionLiveData.value.
        selectionLiveData = SelectionLiveData().init(this) { _: ArrayList<Image> ->
            imageManager.refreshRecyclerView()
            updateSelectCount()
        }
    }

    private fun bindEvents() {
        val folderBtn: ImageView = findViewById(R.id.pickerFolder)
        val title: TextView = findViewById(R.id.pickerTitle)
        val bottomBar: Toolbar = findViewById(R.id.bottomBar)
        val cancel: TextView = findViewById(R.id.pickerCancel)
        val finish: TextView = findViewById(R.id.pickerFinish)

        // Swaps to folder browsing: the image grid is emptied and hidden, the folder grid is
        // shown, and the folder button and bottom bar are hidden until a folder is picked.
        folderBtn.setOnClickListener {
            Logger.d(TAG, "Click on the folder event")
            imageManager.setImageAdapter()
            recyclerImageView.visibility = View.INVISIBLE
            recyclerFolderView.visibility = View.VISIBLE
            folderBtn.visibility = View.GONE
            bottomBar.visibility = View.GONE
            title.text = i18n.t("photo")
        }

        cancel.setOnClickListener {
            Logger.d(TAG, "Click on the cancel event")
            finish()
        }

        finish.setOnClickListener {
            Logger.d(TAG, "Click on the confirm event")
            onConfirm()
        }

        // Reverses the folder-button swap, filling the image grid with only the picked folder's
        // images and using the folder name as the title.
        folderManager.setFolderClickListener { folder ->
            Logger.d(TAG, "Click on the folder event folderName: ${folder.folderName}")
            imageManager.setImageAdapter(folder.images)
            recyclerImageView.visibility = View.VISIBLE
            recyclerFolderView.visibility = View.INVISIBLE
            title.text = folder.folderName
            folderBtn.visibility = View.VISIBLE
            bottomBar.visibility = View.VISIBLE
        }

        // This listener only logs the selected paths; the selection itself is tracked through
        // selectionLiveData.
        imageManager.setImageSelectedListener { images ->
            val paths: MutableList<String?> = ArrayList()
            for (image in images) {
                paths.add(image.path)
            }
            Logger.d(TAG, "Choose picture [$paths]")
        }

        imageManager.setImagePreviewListener { image ->
            Logger.d(TAG, "Preview picture [${image.path}]")
            val intent = Intent(this, MediaViewerActivity::class.java)
            val images = ImagesLiveData.instance.value
            // The viewer receives the image's position in ImagesLiveData, which is null when that
            // list is null and -1 when the image is not in it.
            intent.putExtra("index", images?.indexOf(image) as Serializable?)
            startActivityForResult(intent, Constant.MEDIA_REQUEST_PREVIEW)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        fileLoader.abortLoadImages()
    }

    /**
     * Builds the result from selectionLiveData; a null selection still finishes with RESULT_OK and
     * an empty list.
     */
    private fun onConfirm() {
        val intent = Intent()
        val images: MutableList<ImageResult> = ArrayList()

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val selections = selectionLiveData.value

        if (selections != null) {
            for (image in selections) {
                // image.time is in seconds
                val time = sdf.format(Date(image.time * 1000))
                images.add(
                    ImageResult(
                        image.mime,
                        image.uri,
                        time
                    )
                )
            }
        }

        intent.putExtra("data", images as Serializable)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Requires a non-null selection value, since the !! throws otherwise; with 3 selected the
     * counter reads "3" and the finish button shows, and with 0 both are hidden.
     */
    private fun updateSelectCount() {
        val selections = selectionLiveData.value!!
        val isSelected = selections.isNotEmpty()

        val selectCount: TextView = findViewById(R.id.pickerSelectCount)
        selectCount.text = if (isSelected) selections.size.toString() else ""
        selectCount.visibility = if (isSelected) View.VISIBLE else View.GONE

        val finish: TextView = findViewById(R.id.pickerFinish)
        finish.visibility = if (isSelected) View.VISIBLE else View.GONE
    }

    /**
     * Any request returning RESULT_OK confirms the current selection; the only request started
     * here is the preview with Constant.MEDIA_REQUEST_PREVIEW.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            onConfirm()
        }
    }

    companion object {
        private const val TAG = "picker"
        /**
         * One shared I18n instance serves every label lookup in the activity.
         */
        private val i18n = I18n.share()
    }
}
