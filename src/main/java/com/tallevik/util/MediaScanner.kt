/*
 * Asks the Android media scanner to index one file. scanFile stores the path and connects, the
 * connected callback scans it, and completion disconnects and clears the path. Calling scanFile
 * again before completion replaces the stored path.
 */
package com.tallevik.util

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri

class MediaScanner(context: Context) : MediaScannerConnection.MediaScannerConnectionClient {
  private var filePath: String
  private var mediaScanConn: MediaScannerConnection? = null

  fun scanFile(filePath: String) {
    this.filePath = filePath
    if (mediaScanConn != null) {
      mediaScanConn!!.connect()
    }
  }

  override fun onMediaScannerConnected() {
    if (mediaScanConn != null) {
      mediaScanConn!!.scanFile(filePath, null)
    }
  }

  override fun onScanCompleted(path: String?, uri: Uri?) {
    if (mediaScanConn != null) {
      mediaScanConn!!.disconnect()
    }
    filePath = ""
  }

  init {
    filePath = ""
    mediaScanConn = MediaScannerConnection(context, this)
  }
}
