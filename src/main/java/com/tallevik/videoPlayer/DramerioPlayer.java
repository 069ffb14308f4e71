/*
 * Wraps a Dramerio UluPlayerView as a process-wide object that PlayerView drives. init binds it to
 * the current MainActivity and registers its lifecycle hook. play then builds a UluCamera from the
 * device id, channel, stream type, owner and token, sizes a new player view from the PlayerView's
 * on-screen rectangle, and adds it to the decor view. Play-state callbacks become Handler messages
 * that swap the player view with a spinner. destroy, mask and the activity-destroyed hook stop,
 * detach and null the view, after which enterFullScreen, ptzOperation and getCapture return early.
 */
package com.tallevik.videoPlayer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.tallevik.MainActivity;
import com.tallevik.R;
import com.dramerio.play.OnUluPlayListener;
import com.dramerio.play.UluCamera;
import com.dramerio.play.UluPlayerView;

import java.io.File;

/**
 * Singleton owning one Dramerio player view, added to the window's decor view at a PlayerView's size.
 * The activity of the last init holds its loading view.
 */
public class DramerioPlayer {
	/**
	 * Codes that mPlayerHandler switches on. The listener in play sends hNetwork, hVISIBLE, hGONE
	 * or hLog, and handleMessage acts only on hVISIBLE and hGONE.
	 */
	private static final int hNetwork = 0x01;
	private static final int hQuit = 0x02;
	private static final int hHistory = 0x10;
	private static final int hVISIBLE = 0xe1;
	private static final int hGONE = 0xe0;
	private static final int hLog = 0xff;

	/**
	 * Codes that ptzOperation accepts from the React command. Any other value, such as 0, stops
	 * the current PTZ movement instead.
	 */
	private static final int OPERATION_UP = 1;
	private static final int OPERATION_DOWN = 2;
	private static final int OPERATION_LEFT = 3;
	private static final int OPERATION_RIGHT = 4;
	private static final int OPERATION_ZOOM_IN = 5;
	private static final int OPERATION_ZOOM_OUT = 6;

	/**
	 * Null before the first play and after destroy; the null checks in the lifecycle hook and in
	 * the public methods rely on that.
	 */
	private UluPlayerView mUluPlayerView;
	/**
	 * The activity from the latest init; showLoadingView and hideLoadingView cast it to Activity
	 * to reach its decor view.
	 */
	private Context mContext = null;
	private ProgressBar mLoadView = null;
	private OnUluPlayListener mUluPlayListener;
	/**
	 * Camera settings from the last play, which the resume hook feeds to initPlayer again; destroy
	 * nulls them.
	 */
	private UluCamera mDramerioCamera;
	/**
	 * Global visible rectangle of the PlayerView, filled in play; both play and exitFullScreen
	 * take the player's width and height from it.
	 */
	private Rect viewRect = new Rect();

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that created the object. The play listener posts here instead of touching views itself.
	 */
	private Handler mPlayerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Sent for state 501: the spinner is removed and the player view is shown again.
				case hVISIBLE:
					hideLoadingView();
					break;
				// Sent for state 502: the player view is hidden and a spinner is added.
				case hGONE:
					showLoadingView();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Registered through MainActivity.setmLifecycleCallback by init. Resume restarts playback from
	 * the saved camera, stop only stops it, and destroy tears everything down.
	 */
	private Application.ActivityLifecycleCallbacks activityCallback = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
		@Override
		public void onActivityStarted(Activity activity) {}
		@Override
		public void onActivityResumed(Activity activity) {
			// Repeats the sequence play uses (initPlayer with the saved camera, the listener, then
			// play), so a player stopped in onActivityStopped starts again. After destroy the view
			// is null and nothing runs.
			if (mUluPlayerView != null) {
				mUluPlayerView.initPlayer(mDramerioCamera);
				mUluPlayerView.setOnUluPlayListener(mUluPlayListener);
				mUluPlayerView.play();
			}
		}
		@Override
		public void onActivityPaused(Activity activity) {}
		@Override
		public void onActivityStopped(Activity activity) {
			if (mUluPlayerView != null) {
				mUluPlayerView.stop();
			}
		}
		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		@Override
		public void onActivityDestroyed(Activity activity) {
			destroy();
		}
	};

	/**
	 * Created lazily by init and never cleared, so later inits reuse the same object and only swap
	 * its context and hook.
	 */
	private static DramerioPlayer instance;
	/**
	 * getInstance returns null until this runs. Runs before each play, so the activity's one
	 * lifecycle hook belongs to the player that plays last.
	 */
	public static void init(MainActivity activity) {
		if (instance == null) {
			instance = new DramerioPlayer(activity);
		}
		// Set on every init, even for an existing instance, so new spinners go to the newest
		// activity.
		instance.mContext = activity;
		activity.setmLifecycleCallback(instance.activityCallback);
	}

	private DramerioPlayer (MainActivity activity) {
		mContext = activity;
	}

	public void enterFullScreen(MainActivity ctx) {
		// Nothing to show once destroy or mask has dropped the view.
		if (mUluPlayerView == null) {
			return;
		}
		ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		DisplayMetrics dm = new DisplayMetrics();
		ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Landscape was only just requested, so the metrics may still have the portrait sides: the
		// longer side is the width.
		FrameLayout.LayoutParams playerLayoutParams = new FrameLayout.LayoutParams(Math.max(dm.widthPixels, dm.heightPixels), Math.min(dm.widthPixels, dm.heightPixels));
		// For example, metrics of 1080 by 2160 give a 2160-wide, 1080-high player, whichever
		// orientation they were read in.
		mUluPlayerView.setLayoutParams(playerLayoutParams);
		// MainActivity keeps this runnable for the back action, and it calls exitFullScreen with
		// the same activity.
		ctx.setBackRunnable(new Runnable() {
			@Override
			public void run() {
				exitFullScreen(ctx);
			}
		});
	}

	/**
	 * Returns to portrait and sizes the player back to the viewRect saved by the last play; it
	 * needs a player view set by play.
	 */
	public void exitFullScreen(MainActivity ctx) {
		ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		FrameLayout.LayoutParams playerLayoutParams = new FrameLayout.LayoutParams(viewRect.width(), viewRect.height());
		mUluPlayerView.setLayoutParams(playerLayoutParams);
	}

	/**
	 * Null until the first init, which is why PlayerView checks it before each call.
	 */
	public static DramerioPlayer getInstance() {
		return instance;
	}

  /**
   * Tears down any earlier view first, so only one UluPlayerView is attached. PlayerView passes
   * its rate value as streamtype and its owner value as appid. The listener and camera are set
   * with initPlayer before the view is added, and play runs last.
   */
  public void play(Activity activity, PlayerView playerView, String udid, int channel, int streamtype, String appid, String token) {
	  this.destroy();
    this.mDramerioCamera = new UluCamera();
    mDramerioCamera.setCamera(udid, channel, streamtype);
    mDramerioCamera.setOwner(appid);
    mDramerioCamera.setToken(token);

    // Player initialize.
    mUluPlayListener = new OnUluPlayListener() {
      @Override
      public void OnPlayState(String sn, int port, int channel, int state, String name) {
        // hLog is the fallback, so states other than 302, 501 and 502 still post a message, which
        // handleMessage ignores.
        Message msg = new Message();
				msg.what = hLog;
        switch (state) {
          case 302:
            msg.what = hNetwork;
            break;
          case 501:
            msg.what = hVISIBLE;
            break;
          case 502:
            msg.what = hGONE;
            break;
          default:
            break;
        }
        mPlayerHandler.sendMessage(msg);
      }

      @Override
      public void OnStatusMsg(int msgType, String msg) {
      }
    };

		// Only the rectangle's width and height are used below; no offset is applied to the player
		// view.
		playerView.getGlobalVisibleRect(viewRect);
		this.mUluPlayerView = new UluPlayerView(activity);
    FrameLayout.LayoutParams playerLayoutParams = new FrameLayout.LayoutParams(viewRect.width(), viewRect.height());
    this.mUluPlayerView.setLayoutParams(playerLayoutParams);
    this.mUluPlayerView.initPlayer(this.mDramerioCamera);
    this.mUluPlayerView.setOnUluPlayListener(mUluPlayListener);
    this.getContainer(activity).addView(mUluPlayerView);
		this.mUluPlayerView.play();
  }

  /**
   * Stops playback, drops the camera and detaches the view from its parent, then nulls it, so a
   * second call does nothing. The listener and the lifecycle hook stay in place, and the resume
   * hook then finds a null view.
   */
  public void destroy() {
    if (this.mUluPlayerView != null) {
    	this.mUluPlayerView.stop();
    	this.mDramerioCamera = null;
			ViewGroup parent = (ViewGroup) this.mUluPlayerView.getParent();
			if (parent != null) {
				parent.removeView(this.mUluPlayerView);
			}
			this.mUluPlayerView = null;
    }
  }

    /**
     * Same as destroy; the PlayerView argument is not used.
     */
    public void mask(PlayerView playerView) {
      this.destroy();
    }

    /**
     * Moves or zooms one step per call; every direction is passed a step of 1.
     */
    public void ptzOperation(int operation) {
        // Nothing to move once destroy or mask has dropped the view.
        if (this.mUluPlayerView == null) {
            return;
        }
        switch(operation) {
            case OPERATION_UP:
                this.mUluPlayerView.up(1);
                break;
            case OPERATION_DOWN:
							this.mUluPlayerView.down(1);
                break;
            case OPERATION_LEFT:
							this.mUluPlayerView.left(1);
                break;
            case OPERATION_RIGHT:
							this.mUluPlayerView.right(1);
                break;
            case OPERATION_ZOOM_IN:
							this.mUluPlayerView.zoomIn(1);
                break;
            case OPERATION_ZOOM_OUT:
							this.mUluPlayerView.zoomOut(1);
                break;
            default:
							mUluPlayerView.stopPTZ();
                break;
        }
    }

  /**
   * Needs an active player, and gives null once destroy or mask has dropped the view. The
   * screenshot at fileName is decoded, then deleted, so only the returned bitmap remains.
   * PlayerView later writes the watermarked image back to the same path.
   */
  public Bitmap getCapture(String fileName) {
		if (this.mUluPlayerView == null) {
			return null;
		}
		// decodeFile runs right after getScreenShot returns, so it depends on the file being
		// written by then; otherwise decodeFile gives null.
		this.mUluPlayerView.getScreenShot(fileName);
		Bitmap bitmap = BitmapFactory.decodeFile(fileName);
		new File(fileName).delete();
		return bitmap;
  }

	/**
	 * Hides the player and adds a new grey-tinted ProgressBar to the decor view of the activity
	 * from the latest init.
	 */
	private void showLoadingView() {
    if (this.mUluPlayerView != null) {
      this.mUluPlayerView.setVisibility(View.GONE);
    }
		Activity activity = (Activity) mContext;
		this.mLoadView = new ProgressBar(activity);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.mLoadView.setLayoutParams(layoutParams);
		this.mLoadView.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.colorGray), PorterDuff.Mode.MULTIPLY);
    this.getContainer(activity).addView(this.mLoadView);
	}

	/**
	 * Removes the spinner from the decor view and shows the player again. mLoadView keeps its
	 * reference after removal.
	 */
	private void hideLoadingView() {
    if (mLoadView != null) {
      this.getContainer((Activity) mContext).removeView(mLoadView);
    }
    if (mUluPlayerView != null) {
      mUluPlayerView.setVisibility(View.VISIBLE);
    }
	}

	/**
	 * The player and the spinner are both added to the top-level decor view, so they overlay the
	 * whole layout and do not sit inside PlayerView.
	 */
	private ViewGroup getContainer(Activity activity) {
		return (ViewGroup) activity.getWindow().getDecorView();
	}
}
