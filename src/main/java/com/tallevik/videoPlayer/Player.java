package com.tallevik.videoPlayer;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tallevik.MainActivity;
import com.tallevik.R;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.listener.GSYVideoShotSaveListener;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.io.File;

/**
 * Process-wide singleton that owns at most one GSY player view. The view is added to the window's
 * decor view, not inside the PlayerView, and is sized to match the PlayerView.
 */
public class Player {
  private static Player instance;
  private StandardGSYVideoPlayer mPlayer;
  private Rect viewRect = new Rect();

  private Player(MainActivity activity) {
  }

  /**
   * Registers lifecycle hooks with the activity so playback pauses on stop, resumes on resume, and
   * is torn down when the activity is destroyed. Runs before each play, so the activity's one hook
   * belongs to the player that plays last. getInstance returns null until this runs.
   */
  public static void init(MainActivity activity) {
    if (instance == null) {
      instance = new Player(activity);
    }
    activity.setmLifecycleCallback(instance.activityCallback);
  }

  public static Player getInstance() {
    return instance;
  }

  public void play(Activity activity, PlayerView playerView, String url, String token) {
    // Destroy previous player & prevent multiple instance.
    destroy();
    // The rect is captured once per play. exitFullScreen restores the player to this size.
    playerView.getGlobalVisibleRect(viewRect);

    mPlayer = new StandardGSYVideoPlayer(activity);
    mPlayer.getFullscreenButton().setVisibility(View.GONE);
    mPlayer.getBackButton().setVisibility(View.GONE);
    mPlayer.setLayoutParams(new FrameLayout.LayoutParams(viewRect.width(), viewRect.height()));
    mPlayer.setBackgroundResource(R.color.playerBg);
    mPlayer.setVideoAllCallBack(new GSYSampleCallBack() {
      @Override
      public void onQuitFullscreen(String url, Object... objects) {
        // objects[1] is cast to the player returned from fullscreen, and playback is restarted on
        // it.
        super.onQuitFullscreen(url, objects);
        ((StandardGSYVideoPlayer) objects[1]).startPlayLogic();
      }
    });
    this.getContainer(activity).addView(mPlayer);
    mPlayer.setUp(url, false, "");
    mPlayer.startPlayLogic();
  }

  public void destroy() {
    if (mPlayer != null) {
      // This releases every GSY video, not only this one, before the view is detached.
      GSYVideoManager.releaseAllVideos();
      ViewGroup parent = (ViewGroup) mPlayer.getParent();
      if (parent != null) {
        parent.removeView(mPlayer);
      }
      // Cleared so that repeated destroy calls and the lifecycle hooks do nothing.
      mPlayer = null;
    }
  }

  /**
   * Masking is a full destroy; play must run again to show video.
   */
  public void mask(PlayerView playerView) {
    this.destroy();
  }

  /**
   * Does nothing (the callback is not called) without a running player, before play or after
   * destroy or mask. The callback receives the library's cover file even when success is false.
   */
  public void getCapture(File file, CaptureCallback callback) {
    if (mPlayer == null) {
      return;
    }
    mPlayer.saveFrame(file, new GSYVideoShotSaveListener() {
      @Override
      public void result(boolean success, File cover) {
        callback.handleCapture(cover);
      }
    });
  }

  public void enterFullScreen(MainActivity ctx) {
    // Nothing to show before play or after destroy or mask.
    if (mPlayer == null) {
      return;
    }
    ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    // Height and width are passed swapped. The landscape orientation was only just requested, so
    // the decor view still reports its portrait sides.
    mPlayer.setLayoutParams(new FrameLayout.LayoutParams(
      ctx.getWindow().getDecorView().getHeight(),
      ctx.getWindow().getDecorView().getWidth()
    ));
    mPlayer.startWindowFullscreen(ctx, false, false);
    mPlayer.startPlayLogic();
    // MainActivity runs this on back press to leave fullscreen.
    ctx.setBackRunnable(new Runnable() {
      @Override
      public void run() {
        exitFullScreen(ctx);
      }
    });
  }

  public void exitFullScreen(MainActivity ctx) {
    ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    // Takes away the window player that startWindowFullscreen made.
    GSYVideoManager.backFromWindowFull(ctx);
    mPlayer.setLayoutParams(new FrameLayout.LayoutParams(viewRect.width(), viewRect.height()));
    mPlayer.startPlayLogic();
  }

  private ViewGroup getContainer(Activity activity) {
    return (ViewGroup) activity.getWindow().getDecorView();
  }

  private Application.ActivityLifecycleCallbacks activityCallback = new Application.ActivityLifecycleCallbacks() {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override
    public void onActivityStarted(Activity activity) {}
    @Override
    public void onActivityResumed(Activity activity) {
      if (mPlayer != null) {
        mPlayer.onVideoResume();
      }
    }
    @Override
    public void onActivityPaused(Activity activity) {}
    // Playback pauses on stop rather than on pause, so it keeps running while the activity is only
    // partly covered.
    @Override
    public void onActivityStopped(Activity activity) {
      if (mPlayer != null) {
        mPlayer.onVideoPause();
      }
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override
    public void onActivityDestroyed(Activity activity) {
      if (mPlayer != null) {
        Player.getInstance().destroy();
      }
    }
  };
}
