// Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg), which is not served: see FFmpeg.
package com.arthenica.mobileffmpeg;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
}
