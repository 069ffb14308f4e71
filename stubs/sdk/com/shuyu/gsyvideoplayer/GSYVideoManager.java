// Stand-in for GSYVideoPlayer's GSYVideoManager (com.shuyu.gsyvideoplayer), which is not served and
// drives the native ijkplayer/ExoPlayer of the phone. As in the library one video plays at a time:
// a player that starts playing releases the one before it.
package com.shuyu.gsyvideoplayer;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class GSYVideoManager {
    /** The id of the window player that startWindowFullscreen puts into the activity's content. */
    public static final int FULLSCREEN_ID = View.generateViewId();
    private static StandardGSYVideoPlayer current;

    /**
     * Leaves full screen if a window player is in the activity's content; false if none is.
     */
    public static boolean backFromWindowFull(Context context) {
        View full = ((Activity) context).findViewById(android.R.id.content).findViewById(FULLSCREEN_ID);
        if (full == null) return false;
        ((StandardGSYVideoPlayer) full).onBackFullscreen();
        return true;
    }

    public static void playing(StandardGSYVideoPlayer player) {
        if (current != null && current != player) current.release();
        current = player;
    }

    public static void releaseAllVideos() {
        if (current != null) current.release();
        current = null;
    }
}
