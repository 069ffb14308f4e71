/*
 * Receives a scan's results once per query batch, or the exception that stopped the scan.
 */
package com.tallevik.media.picker.loader

import com.tallevik.media.picker.model.Folder
import com.tallevik.media.picker.model.Image

interface ImageFileLoaderListener {

    fun onImageLoaded(images: List<Image>, folders: List<Folder>)

    fun onFailed(throwable: Throwable)

}
