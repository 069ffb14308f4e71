package com.tallevik.media.picker.adapter

import android.content.Context
import android.view.LayoutInflater

import androidx.recyclerview.widget.RecyclerView

import com.tallevik.media.picker.loader.ImageLoader

/**
 * Base of the picker's adapters: the context, an inflater for its rows and the loader of thumbnails.
 */
abstract class ListAdapter<VH : RecyclerView.ViewHolder>(
    val context: Context,
    val imageLoader: ImageLoader
) : RecyclerView.Adapter<VH>() {
    val inflater: LayoutInflater = LayoutInflater.from(context)
}
