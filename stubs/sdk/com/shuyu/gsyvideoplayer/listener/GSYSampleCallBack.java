// Stand-in for GSYVideoPlayer's GSYSampleCallBack (not served): the player's events, each doing
// nothing until overridden.
package com.shuyu.gsyvideoplayer.listener;

public class GSYSampleCallBack {
    public void onQuitFullscreen(String url, Object... objects) {
    }
}
