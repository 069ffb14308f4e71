/*
 * Wraps one RecyclerView in a grid and holds both an image adapter and a folder adapter, attaching
 * whichever one was set last. Listener setters forward straight to the matching adapter. Only
 * setImageAdapter rebuilds the spacing decoration and changes the span count, so a folder-only
 * manager keeps the single span set at construction.
 */
package com.tallevik.media.picker

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallevik.R
import com.tallevik.media.picker.adapter.FolderAdapter
import com.tallevik.media.picker.adapter.ImageAdapter
import com.tallevik.media.picker.loader.ImageLoader
import com.tallevik.media.picker.model.Folder
import com.tallevik.media.picker.model.Image
import com.tallevik.media.picker.view.GridSpacingItemDecoration

class RecyclerViewManager(private val recyclerView: RecyclerView) {
    private var layoutManager: GridLayoutManager? = null
    private var itemOffsetDecoration: GridSpacingItemDecoration? = null
    private val imageAdapter: ImageAdapter
    private val folderAdapter: FolderAdapter

    init {
        // context is a getter over recyclerView with no backing field, so reading it here, before
        // its declaration, is valid.
        layoutManager = GridLayoutManager(context, COLUMN)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)

        imageAdapter = ImageAdapter(context, ImageLoader())
        folderAdapter = FolderAdapter(context, ImageLoader())
    }

    private val context: Context
        get() = recyclerView.context

    fun refreshRecyclerView() {
        imageAdapter.refreshSelection()
    }

    fun setImageSelectedListener(imageSelectedListener: (List<Image>) -> Unit) {
        imageAdapter.imageSelectedListener = imageSelectedListener
    }

    fun setImagePreviewListener(imagePreviewListener: (Image) -> Unit) {
        imageAdapter.imagePreviewListener = imagePreviewListener
    }

    fun setFolderClickListener(folderClickListener: (Folder) -> Unit) {
        folderAdapter.folderClickListener = folderClickListener
    }

    /**
     * With no argument the adapter gets an empty list, which is how the image grid is cleared when
     * switching to folders.
     */
    fun setImageAdapter(images: List<Image> = emptyList()) {
        setItemDecoration()
        imageAdapter.setImages(images)
        recyclerView.adapter = imageAdapter
    }

    fun setFolderAdapter(folders: List<Folder> = emptyList()) {
        folderAdapter.setFolders(folders)
        recyclerView.adapter = folderAdapter
    }

    // Replaces the spacing decoration and switches the grid to the image column count
    private fun setItemDecoration() {
        val oldDecoration = itemOffsetDecoration
        val newItemDecoration = GridSpacingItemDecoration(
            COLUMN * 4,
            context.resources.getDimensionPixelSize(R.dimen.item_padding)
        )

        // Removing the previous decoration first keeps repeated calls from stacking offsets, which
        // would grow the spacing on every call.
        if (oldDecoration != null) {
            recyclerView.removeItemDecoration(oldDecoration)
        }

        itemOffsetDecoration = newItemDecoration
        recyclerView.addItemDecoration(newItemDecoration)
        // COLUMN is 1, so the grid goes from the single span set in init to 1 * 4 = 4 spans,
        // matching the decoration built above.
        layoutManager?.spanCount = COLUMN * 4
    }

    companion object {
        private const val COLUMN = 1
    }
}
