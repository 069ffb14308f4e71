/*
 * Shows an Image in an ImageView through Glide, loading image.uri with one placeholder drawable
 * for both the pending and the failed state and a cross-fade once it arrives.
 */
package com.tallevik.media.picker.loader

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.tallevik.R
import com.tallevik.media.picker.model.Image

class ImageLoader() {
    fun loadImage(image: Image, imageView: ImageView) {
        // Glide.with ties the request to the lifecycle of the view's context.
        Glide.with(imageView.context)
            .load(image.uri)
            .apply(
                RequestOptions
                    .placeholderOf(R.drawable.picker_placeholder)
                    .error(R.drawable.picker_placeholder)
            )
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(imageView)
    }
}
