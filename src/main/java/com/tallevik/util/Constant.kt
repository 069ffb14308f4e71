/*
 * Integer request codes, each distinct, that tag graffiti, map, image and video capture, media
 * pick, crop and preview requests so returned results can be told apart.
 */
package com.tallevik.util

class Constant {
  companion object {
    const val GRAFFITI_REQUEST_REQ = 101
    const val AMAP_REQUEST_REQ = 102
    const val AMAP_REQUEST_CAPTURE_IMAGE = 103

    const val GMAP_REQUEST_CAPTURE_IMAGE = 104

    const val MEDIA_REQUEST_CAPTURE_IMAGE = 105
    const val MEDIA_REQUEST_CAPTURE_VIDEO = 106
    const val MEDIA_REQUEST_PICK = 107
    const val MEDIA_REQUEST_CROP = 108

    const val GMAP_REQUEST_REQ = 109

    const val MEDIA_REQUEST_PREVIEW = 110
  }
}
