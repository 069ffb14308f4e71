package com.tallevik.util

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri

/**
 * One scan per connection: connect, scan once connected, then disconnect when the scan completes.
 */
class MediaScanner(context: Context) : MediaScannerConnection.MediaScannerConnectionClient {
  private var filePaths: String
  private var mediaScanConn: MediaScannerConnection? = null

  /**
   * Calling again before the scan completes replaces the path that is waiting to be scanned.
   */
  fun scanFile(filePaths: String) {
    this.filePaths = filePaths
    if (mediaScanConn != null) {
      mediaScanConn!!.connect()
    }
  }

  override fun onMediaScannerConnected() {
    if (mediaScanConn != null) {
      mediaScanConn!!.scanFile(filePaths, null)
    }
  }

  override fun onScanCompleted(s: String?, uri: Uri?) {
    if (mediaScanConn != null) {
      mediaScanConn!!.disconnect()
    }
    filePaths = ""
  }

  init {
    filePaths = ""
    mediaScanConn = MediaScannerConnection(context, this)
  }
}
