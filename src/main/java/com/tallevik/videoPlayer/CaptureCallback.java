/*
 * Callback that receives the frame file saved by Player.getCapture.
 */
package com.tallevik.videoPlayer;

import java.io.File;

public interface CaptureCallback {
  void handleCapture(File file);
}
