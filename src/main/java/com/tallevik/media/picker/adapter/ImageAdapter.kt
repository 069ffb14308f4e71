/*
 * Shows images and videos, and lets the user toggle each one's selection or open a preview. Lists
 * passed to setImages are diffed asynchronously and also published to the shared ImagesLiveData.
 * Selection state lives in the shared SelectionLiveData, whose value must be non-null before any
 * bind or click because it is read with !!. Tapping the select mark updates that selection,
 * redraws every row and hands the new selection to imageSelectedListener, while tapping the
 * picture goes to imagePreviewListener. Video durations are looked up once per Image and cached on
 * it.
 */
package com.tallevik.media.picker.adapter

import android.app.Activity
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
import com.tallevik.media.picker.model.Image
import com.tallevik.media.repository.ImagesLiveData
import com.tallevik.media.repository.SelectionLiveData
import com.tallevik.util.Callback
import com.tallevik.util.FileUtil

class ImageAdapter(context: Context, imageLoader: ImageLoader) : ListAdapter<ImageAdapter.ImageViewHolder>(context, imageLoader) {

    private val differ by lazy { AsyncListDiffer(this, ListDiffer<Image>()) }
    private val selectionLiveData = SelectionLiveData.instance

    var imageSelectedListener: ((List<Image>) -> Unit)? = null
    var imagePreviewListener: ((Image) -> Unit)? = null

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.pickerImageView)
        val imageType: ImageView = itemView.findViewById(R.id.pickerImageType)
        val pickerSelectView: ImageView = itemView.findViewById(R.id.pickerSelectView)
        val alphaView: View = itemView.findViewById(R.id.pickerAlphaView)
        val textLayout: LinearLayout = itemView.findViewById(R.id.pickerTextLayout)
        val textView: TextView = itemView.findViewById(R.id.pickerTextView)
    }

    fun setImages(images: List<Image>) {
        differ.submitList(images)
        // ArrayList makes a snapshot, so later changes to the caller's list do not reach the
        // shared value.
        ImagesLiveData.instance.value = ArrayList(images)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        return inflater.inflate(R.layout.activity_picker_item_image, parent, false).let(::ImageViewHolder)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val image = differ.currentList.getOrNull(position) ?: return
        val isSelect = isSelected(image)
        val isGif = FileUtil.isGifFormat(image.mime)

        imageLoader.loadImage(image, holder.imageView)
        // hasLabel is true for every video and otherwise equals isGif, so the label row shows only
        // for videos and GIFs.
        val hasLabel = when {
            FileUtil.isVideoFormat(image.mime) -> {
                when (image.duration != null) {
                    true -> holder.textView.text = FileUtil.formatDuration(image.duration)
                    else -> FileUtil.getVideoDuration(context, image.uri, object : Callback {
                        override fun handler(message: Any?) {
                            image.duration = message as Long
                            (context as Activity).runOnUiThread {
                                holder.textView.text = FileUtil.formatDuration(image.duration)
                            }
                        }
                    })
                }
                true
            }
            else -> isGif
        }
        holder.imageView.setOnClickListener { imagePreviewListener?.invoke(image) }
        holder.pickerSelectView.setOnClickListener {
            SelectionLiveData.instance.onCheckClicked(image, context)
            refreshSelection()
            imageSelectedListener?.invoke(selectionLiveData.value!!)
        }
        // Selected rows get a half-transparent overlay, and unselected rows a fully transparent
        // one.
        holder.alphaView.alpha = if (isSelect) 0.5f else 0f
        holder.textLayout.visibility = if (hasLabel || isGif) View.VISIBLE else View.GONE
        // Any non-GIF gets the video icon, which is seen only when the label row is visible, and
        // for a non-GIF that means a video.
        holder.imageType.setImageResource(when {
            isGif -> R.drawable.gif
            else -> R.drawable.video
        })
        holder.pickerSelectView.setImageResource(if (isSelect) R.drawable.picker_pick_on else R.drawable.picker_pick_off)
    }

    override fun getItemCount() = differ.currentList.size

    /**
     * Matches by path, so an equal-path Image from another list still counts as selected.
     */
    private fun isSelected(image: Image): Boolean = selectionLiveData.value!!.any { it.path == image.path }

    /**
     * Rebinds every row, so each row's overlay and select mark follow the updated selection.
     */
    fun refreshSelection() {
        notifyDataSetChanged()
    }
}
