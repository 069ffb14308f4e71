// Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg), which is not served: see FFmpeg.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
