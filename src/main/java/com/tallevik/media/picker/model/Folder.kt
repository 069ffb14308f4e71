/*
 * Holds a mutable, initially empty list of images under a folder name.
 */
package com.tallevik.media.picker.model

class Folder(var folderName: String) {
    var images: MutableList<Image> = ArrayList()
}
