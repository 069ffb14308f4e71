// Stand-in for GSYVideoPlayer's GSYVideoShotSaveListener (not served): the end of a frame save.
package com.shuyu.gsyvideoplayer.listener;

import java.io.File;

public interface GSYVideoShotSaveListener {
    void result(boolean success, File file);
}
