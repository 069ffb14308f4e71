/*
 * Plays a camera's live stream in React Native through one object that is both the native module
 * and the view manager. EzvizPackage hands out the same instance for both roles. JavaScript first
 * calls initSDK. play then creates an EZPlayer and binds it to the surface of the single shared
 * EzvizView, and stop releases both. Player messages go to handleMessage, which toggles the
 * spinner and forwards events through EventSender, while surface callbacks restart or pause
 * playback. The width and height style props, in pixels, are kept here and drive full-screen
 * sizing.
 */
package com.tallevik.ezviz;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactPropGroup;
import com.hikvision.cloud.sdk.CloudOpenSDK;
import com.hikvision.cloud.sdk.core.OnCommonCallBack;
import com.tallevik.MainActivity;
import cn.raltalin.light.util.event.EventSender;
import com.tallevik.logger.Logger;
import com.tallevik.util.FileUtil;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;

import java.io.IOException;

public class EzvizManager extends SimpleViewManager<EzvizView> implements Handler.Callback, SurfaceHolder.Callback {
    private static final String TAG = "ezviz";
    private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";
    private static final String E_SET_VIDEO_LEVEL_ERROR = "SET_VIDEO_LEVEL_ERROR";
    private final ReactApplicationContext context;
    /**
     * Only one view exists at a time; stop clears it so the next createViewInstance builds a new
     * one.
     */
    private EzvizView playerView = null;
    private EZPlayer player = null;
    /**
     * Pixel sizes from the style props; both stay 0 until set.
     */
    private int height = 0;
    private int width = 0;

    public EzvizManager(ReactApplicationContext ctx) {
        this.context = ctx;
    }

    @Override
    public String getName() {
        return "EzvizView";
    }

    @Override
    protected EzvizView createViewInstance(ThemedReactContext reactContext) {
        Logger.d(TAG, "createViewInstance");
        // Each mount while a view exists gets the same instance back.
        if (this.playerView == null) {
            this.playerView = new EzvizView(reactContext);
        }

        return this.playerView;
    }

    @ReactMethod
    public void initSDK(ReadableMap prop, final Promise promise) {
        Logger.d(TAG, "initSDK", prop.toString());

        Activity activity = this.context.getCurrentActivity();

        if (activity == null) {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
            return;
        }

        String kind = prop.getString("kind");
        String accessToken = prop.getString("accessToken");

        // Any kind other than "ezviz", null included, takes the CloudOpenSDK branch. The ezviz
        // branch resolves at once, and the cloud branch resolves or rejects in its callback.
        if ("ezviz".equals(kind)) {
            String appKey = prop.getString("appKey");
            EZOpenSDK.showSDKLog(true);
            EZOpenSDK.enableP2P(false);
            EZOpenSDK.initLib(activity.getApplication(), appKey);
            EZOpenSDK.getInstance().setAccessToken(accessToken);
            promise.resolve(true);
        } else {

            Application application = (Application) this.context.getApplicationContext();

            CloudOpenSDK.getInstance().setLogDebugMode(true)
                    .setDataCacheEncrypt(true,"alphabets")
                    .init(application, accessToken, new OnCommonCallBack() {
                @Override
                public void onSuccess() {
                    Logger.d(TAG, "SDK初始化成功");
                    promise.resolve(true);
                }

                @Override
                public void onFailed(Exception e) {
                    Logger.e(TAG, "SDK初始化失败", e);
                    promise.reject(e);
                }
            });
        }
    }

    @ReactMethod
    public void play(String deviceSerial, int cameraNo, String code) {
        Logger.d(TAG, "play", deviceSerial, cameraNo);

        // Stops any previous stream so only one player runs.
        if (player != null) {
            player.stopRealPlay();
            player = null;
        }

        player = EZOpenSDK.getInstance().createPlayer(deviceSerial, cameraNo);
        // Player messages arrive in handleMessage on the looper of the thread that called play.
        player.setHandler(new Handler(this));

        if (code != null && !code.equals("")) {
            player.setPlayVerifyCode(code);
        }

        // Without a view the player is created but neither bound nor started. The surface callback
        // is not registered either, so surfaceCreated will not start it.
        if (playerView != null) {
            SurfaceHolder surfaceHolder = playerView.getHolder();
            player.setSurfaceHold(surfaceHolder);
            surfaceHolder.addCallback(this);
            player.startRealPlay();
        }
    }

    @ReactMethod
    public void stop() {
        Logger.d(TAG, "stop");
        if (player != null) {
            Logger.d(TAG, "stopRealPlay");
            player.stopRealPlay();
            player = null;
            // The cast assumes a MainActivity. The view is changed on the UI thread, because views
            // may only be touched there.
            final MainActivity activity = (MainActivity) this.context.getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    playerView.removeAllViews();
                    playerView = null;
                });
                Logger.d(TAG, "clearLifecycleCallback");
                activity.setLifecycleCallback(null);
            } else {
                playerView = null;
            }
        }
    }

    @ReactMethod
    public void takeCapture(final Promise promise) {
        Logger.d(TAG, "takeCapture");
        // Requires an active player from play. When the SDK returns no bitmap, the frame is read
        // from the SurfaceView by EzvizUtil, which also passes back a HandlerThread to quit once
        // the capture is saved.
        Bitmap bitmap = player.capturePicture();

        if (bitmap != null) {
            context.runOnUiQueueThread(() -> saveCapture(bitmap, promise, null));
        } else {
            final EzvizUtil util = new EzvizUtil();
            SurfaceView surfaceView = playerView.getSurfaceView();

            util.getBitMapFromSurfaceView(
                surfaceView,
                (image, thread) -> {

                    context.runOnUiQueueThread(() -> saveCapture(image, promise, thread));

                    return null;
                });
        }
    }

    /**
     * Saves the bitmap at quality 100, then shrinks a full-size copy of it into a point near the
     * lower right of the view. Only when the animation ends does it clean up and resolve the
     * promise with the file path.
     */
    private void saveCapture(final Bitmap image, Promise promise, HandlerThread thread) {
        try {
            String filePath = FileUtil.saveImageToFile(context, image, 100, FileUtil.FOLDER_SCREENSHOTS);
            Rect bounds = new Rect();
            playerView.getGlobalVisibleRect(bounds);
            // The image scales about its centre, so its left edge is set half a width left of the
            // target point. For bounds 1080×600 at density 3, x = 1080 − 180 − 540 = 360 and y =
            // 600 − 120 − 300 = 180.
            float x = bounds.right - dpToPx(60) - bounds.width() / 2;
            float y = bounds.bottom - dpToPx(40) - bounds.height() / 2;
            final ImageView imageView = new ImageView(context);

            playerView.addView(imageView);
            imageView.setImageBitmap(image);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(layoutParams);
            imageView.animate()
                    .scaleX(0.0F)
                    .scaleY(0.0F)
                    .x(x)
                    .y(y)
                    .withEndAction(() -> {
                        imageView.setImageBitmap(null);
                        playerView.removeView(imageView);
                        image.recycle();
                        promise.resolve(filePath);
                        // Only the SurfaceView path passes a thread, and it is quit after the
                        // bitmap is no longer needed.
                        if (thread != null) thread.quitSafely();
                    })
            .start();
        } catch (IOException e) {
            Logger.e(TAG, e);
            promise.reject("FILEUTIL_MODULE_ERROR", e.getMessage(), e);
        }
    }
    @ReactMethod
    public void fullScreen(boolean enter, final Promise promise) {
        Logger.d(TAG, "fullScreen");

        final Activity activity = this.context.getCurrentActivity();

        if (activity == null) {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
        } else {
            // Posted to the view's thread because orientation, window flags and layout change.
            // This requires a view to exist.
            playerView.post(() -> {
                if (enter) {
                    enterFullScreen(activity);
                } else {
                    exitFullScreen(activity);
                }
                promise.resolve(true);
            });
        }
    }
    @ReactMethod
    public void shiftQuality(String deviceSerial, int cameraId, int level, final Promise promise) {
        Logger.d(TAG, "shiftQuality", deviceSerial, cameraId, level);

        try {
            // A new level takes effect through a stop and start of the live stream. This requires
            // an active player.
            EZOpenSDK.getInstance().setVideoLevel(deviceSerial, cameraId, level);
            Logger.d(TAG, "restartRealPlay");
            player.stopRealPlay();
            player.startRealPlay();
            promise.resolve(true);
        } catch (BaseException e) {
            promise.reject(E_SET_VIDEO_LEVEL_ERROR, "", e);
            Logger.e(TAG, e);
        }
    }
    /**
     * Index 0 is height and index 1 is width, both converted from dp to pixels. Layout params are
     * applied only once both are positive: height 200 and width 360 at density 2 give 720×400 px.
     */
    @ReactPropGroup(names = {"height", "width"}, customType = "Style")
    public void setStyle(EzvizView view, int id, Integer dp) {
        if (id == 0) {
            height = (int) dpToPx(dp);
        }
        if (id == 1) {
            width = (int) dpToPx(dp);
        }

        if (width > 0 && height > 0) {
            Logger.d(TAG, "setLayoutParams", width, height);
            view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        }
    }

    /**
     * dp × display density, so 60 dp at density 3 gives 180 px.
     */
    private float dpToPx(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
    @Override
    public boolean handleMessage(Message msg) {
        // 102 hides the spinner. 133 shows it and is also forwarded as a message event. 134
        // carries "w:h", so "1920:1080" emits a resize event of 1920×1080. 103 emits an error
        // event, and any other code a message event.
        if (msg.what == 102) {
            if (playerView != null) {
                playerView.post(() -> playerView.hideProgress());
            }
        } else {
            if (msg.what == 133 && playerView != null) {
                playerView.post(() -> playerView.showProgress());
            }
            WritableMap event = Arguments.createMap();
            if (msg.what == 134) {
                String resolution = (String) msg.obj;
                String[] arr = resolution.split(":");
                event.putInt("width", Integer.parseInt(arr[0]));
                event.putInt("height", Integer.parseInt(arr[1]));
                EventSender.emit(context, "ezviz-player-resize", event);
            } else if (msg.what == 103) {
                event.putInt("code", msg.what);
                EventSender.emit(context, "ezviz-player-error", event);
                Logger.e(TAG, "The player is abnormal - " + msg.what);
            } else {
                event.putInt("code", msg.what);
                EventSender.emit(context, "ezviz-player-message", event);
                Logger.d(TAG, "didReceivedMessage - " + msg.what);
            }
        }
        // Returning false lets the Handler go on to its own handleMessage.
        return false;
    }

    /**
     * Forces portrait. A view wider than tall gets its surface back at full size; any other view
     * emits the exit event and gets a 240×360 dp surface.
     */
    private void exitFullScreen(Activity activity) {
        Logger.d(TAG, "exitFullScreen");
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        playerView.post(() -> {
            if (width > height) {
                playerView.resetSurfaceViewLayout();
            } else {
                EventSender.emit(context, "ezviz-player-exit-fullscreen", false);
                playerView.setSurfaceViewLayout((int) dpToPx(240), (int) dpToPx(360));
            }
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        });
    }

    /**
     * Fits the stream's ratio to the real screen. The surface first fills the screen width; since
     * that width equals the screen's, the area check fails only when the height overflows, and
     * then the height is fitted instead. A 720×400 view on a 1080×2340 screen gives ratio 1.8 and
     * a surface of 1080×600.
     */
    private void enterFullScreen(final Activity activity) {
        Logger.d(TAG, "enterFullScreen");

        if (width > height) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        float ratio = (float) width / (float) height;
        float targetWidth = (float) metrics.widthPixels;
        float targetHeight = targetWidth / ratio;
        float targetArea = targetWidth * targetHeight;
        float maxArea = (float) metrics.widthPixels * (float) metrics.heightPixels;

        if (targetArea > maxArea) {
            targetHeight = (float) metrics.heightPixels;
            targetWidth = targetHeight * ratio;
        }

        playerView.setSurfaceViewLayout((int) targetWidth, (int) targetHeight);
        // Any tap on the view exits; exitFullScreen leaves this listener set.
        playerView.setOnClickListener(view -> exitFullScreen(activity));
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Logger.d(TAG, "surfaceCreated");

        if (player != null) {
            player.startRealPlay();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {}

    /**
     * Playback stops with the surface but the player is kept, so surfaceCreated can resume it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Logger.d(TAG, "surfaceDestroyed");
        if (player != null) {
            player.stopRealPlay();
        }
    }
}
