// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer (com.shuyu.gsyvideoplayer), which is not
// served and renders through the native ijkplayer/ExoPlayer of the phone. It plays nothing: it keeps
// the url and the state it is asked for (normal, playing, paused, or error without a url; released
// back to normal by GSYVideoManager) and saves a frame of what its view shows.
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.listener.GSYVideoShotSaveListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StandardGSYVideoPlayer extends FrameLayout {
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_ERROR = 7;

    private final ImageView fullscreenButton;
    private final ImageView backButton;
    private GSYSampleCallBack callBack;
    private String url;
    private int state = CURRENT_STATE_NORMAL;
    private StandardGSYVideoPlayer normal;

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        fullscreenButton = new ImageView(context);
        addView(fullscreenButton);
        backButton = new ImageView(context);
        addView(backButton);
    }

    public ImageView getFullscreenButton() {
        return fullscreenButton;
    }

    public ImageView getBackButton() {
        return backButton;
    }

    public void setVideoAllCallBack(GSYSampleCallBack callBack) {
        this.callBack = callBack;
    }

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        state = CURRENT_STATE_NORMAL;
        return true;
    }

    public void startPlayLogic() {
        if (url == null || url.isEmpty()) {
            state = CURRENT_STATE_ERROR;
            return;
        }
        state = CURRENT_STATE_PLAYING;
        GSYVideoManager.playing(this);
    }

    public void onVideoPause() {
        if (state == CURRENT_STATE_PLAYING) state = CURRENT_STATE_PAUSE;
    }

    public void onVideoResume() {
        if (state == CURRENT_STATE_PAUSE) state = CURRENT_STATE_PLAYING;
    }

    public int getCurrentState() {
        return state;
    }

    public void release() {
        state = CURRENT_STATE_NORMAL;
    }

    /**
     * As in the library, a new window player with this one's url and callback fills the activity's
     * content until GSYVideoManager.backFromWindowFull takes it away.
     */
    public StandardGSYVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        StandardGSYVideoPlayer full = new StandardGSYVideoPlayer(context);
        full.setId(GSYVideoManager.FULLSCREEN_ID);
        full.setUp(url, false, "");
        full.callBack = callBack;
        full.normal = this;
        ((ViewGroup) ((Activity) context).findViewById(android.R.id.content)).addView(full,
            new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return full;
    }

    /**
     * The window player leaves, and the callback hears of it with the url, the title and the normal
     * player, as the library calls onQuitFullscreen.
     */
    public void onBackFullscreen() {
        ((ViewGroup) getParent()).removeView(this);
        if (callBack != null) callBack.onQuitFullscreen(url, "", normal);
    }

    /**
     * Writes what the view shows as a JPEG; fails while the view has no size.
     */
    public void saveFrame(File file, GSYVideoShotSaveListener listener) {
        if (getWidth() == 0 || getHeight() == 0) {
            listener.result(false, file);
            return;
        }
        Bitmap frame = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(frame));
        boolean saved;
        try (FileOutputStream out = new FileOutputStream(file)) {
            saved = frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            saved = false;
        }
        listener.result(saved, file);
    }
}
