/*
 * Shows a list of Folder entries, each with its first image as a thumbnail, its name and its image
 * count. Lists passed to setFolders are diffed in the background by an AsyncListDiffer built on
 * ListDiffer. Binding and item count both read the differ's current list, so the rows follow the
 * last submitted list once diffing ends. Row taps go to folderClickListener, which is read at
 * click time and so can be set or replaced at any moment.
 */
package com.tallevik.media.picker.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView

import com.tallevik.R
import com.tallevik.media.picker.loader.ImageLoader
import com.tallevik.media.picker.model.Folder

class FolderAdapter(context: Context, imageLoader: ImageLoader) : ListAdapter<FolderAdapter.FolderViewHolder>(context, imageLoader) {

    private val differ by lazy { AsyncListDiffer(this, ListDiffer<Folder>()) }

    var folderClickListener: ((Folder) -> Unit)? = null

    class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val folderImage: ImageView = itemView.findViewById(R.id.pickerFolderImage)
        val folderView: LinearLayout = itemView.findViewById(R.id.pickerFolderView)
        val folderName: TextView = itemView.findViewById(R.id.pickerFolderName)
        val folderCount: TextView = itemView.findViewById(R.id.pickerFolderCount)
    }

    fun setFolders(folders: List<Folder>) {
        differ.submitList(folders)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
        return inflater.inflate(R.layout.activity_picker_item_folder, parent, false).let(::FolderViewHolder)
    }

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
        // A position outside the current list binds nothing.
        val folder = differ.currentList.getOrNull(position) ?: return
        if (folder.images.size > 0) {
            imageLoader.loadImage(folder.images[0], holder.folderImage)
            holder.folderName.text = folder.folderName
            // For example, a folder with five images shows (5).
            holder.folderCount.text = "(%d)".format(folder.images.size)
            holder.folderView.setOnClickListener {
                folderClickListener?.invoke(folder)
            }
        }
    }

    override fun getItemCount() = differ.currentList.size
}
