/*
 * Describes one media item and builds its content URI on first access, caching it afterwards.
 * Items whose mime type counts as video resolve against the video collection and all others
 * against the images collection, both keyed by id.
 */
package com.tallevik.media.picker.model

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore

import com.tallevik.util.FileUtil

class Image(
    val id: Long,
    val name: String,
    val path: String,
    val mime: String,
    val time: Long
) {
    // for Video
    var duration: Long? = null

    private var uriHolder: Uri? = null

    val uri: Uri
        get() {
            if (uriHolder != null) return uriHolder!!
            val isVideo = FileUtil.isVideoFormat(mime)
            uriHolder =  ContentUris.withAppendedId(
                if (isVideo)
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
            return uriHolder!!
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        // Only the path decides equality, compared ignoring case, so id, name and mime play no
        // part.
        return (other as Image).path.equals(this.path, true)
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + (uriHolder?.hashCode() ?: 0)
        return result
    }
}
