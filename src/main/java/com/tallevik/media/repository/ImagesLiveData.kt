/*
 * Provides one shared live list of images, reached through instance, which starts with no value
 * set.
 */
package com.tallevik.media.repository

import androidx.lifecycle.MutableLiveData

import com.tallevik.media.picker.model.Image

class ImagesLiveData : MutableLiveData<ArrayList<Image>>() {
    private object ImagesHolder {
        val holder = ImagesLiveData()
    }

    companion object {
        val instance: ImagesLiveData = ImagesHolder.holder
    }
}
