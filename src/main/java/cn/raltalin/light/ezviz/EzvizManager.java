/*
 * Bridges a React Native view and its methods to a camera player, using either EZOpenSDK directly
 * or CloudOpenSDK as the backend, chosen in initSDK. Live view goes through play. Playback first
 * needs searchPlaybackRecords, which caches the SDK record objects under generated ids, and then
 * playback or playbackAt with one of those ids. Seek and rate requests made before playback
 * reports that it has started are stored as pending. onPlaybackStarted applies them when an SDK
 * handler message or the CloudOpenSDK listener signals the start. Delayed seek retries and rate
 * attempts check playbackSeekVersion and currentPlaybackRate, so they are dropped once a newer
 * request or a new player replaces them. Player messages become JS events in handleMessage, and
 * the surface callbacks pause, stop or restart the player as the surface comes and goes.
 */
package cn.raltalin.light.ezviz;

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
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import cn.raltalin.light.util.FileUtil;
import cn.raltalin.light.util.event.EventSender;
import com.tallevik.logger.Logger;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactPropGroup;
import com.hikvision.cloud.sdk.CloudOpenSDK;
import com.hikvision.cloud.sdk.core.CloudOpenSDKListener;
import com.hikvision.cloud.sdk.core.CloudVideoPlayer;
import com.hikvision.cloud.sdk.core.OnCommonCallBack;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Receives player messages through Handler.Callback (handleMessage) and surface lifecycle through
 * SurfaceHolder.Callback. All player state lives in this one instance, and playerView points at
 * whichever view createViewInstance made last.
 */
public class EzvizManager extends SimpleViewManager<EzvizView> implements Handler.Callback, SurfaceHolder.Callback {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = "ezviz";

    /**
     * Promise error code used by shiftQuality when the level change or the restart throws.
     */
    private static final String E_SET_VIDEO_LEVEL_ERROR = "SET_VIDEO_LEVEL_ERROR";
    private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";

    /**
     * Source of the current activity, resources, main looper and the target of emitted events.
     */
    private final ReactApplicationContext context;
    /**
     * Reset to null by stop(), so later calls that dereference it need a new view from
     * createViewInstance first.
     */
    private EzvizView playerView = null;
    /**
     * EZOpenSDK player used for live play under both backends and for playback under the EZOpenSDK
     * backend. Every start path calls stopCurrentPlayer first, so it is not set at the same time
     * as hikvisionPlayer.
     */
    private EZPlayer player = null;
    /**
     * CloudOpenSDK player, created only by startPlaybackRecord when the CloudOpenSDK backend is
     * active.
     */
    private CloudVideoPlayer hikvisionPlayer = null;
    /**
     * Styled view height in pixels, converted from dp in setStyle. Together with width it sets the
     * aspect ratio and orientation used for full screen.
     */
    private int height = 0;
    private int width = 0;
    /**
     * Maps each record id to its SDK record object, and id + "_meta" to a map holding deviceSerial
     * and cameraNo. It is cleared at the start of every search, so ids from an earlier search stop
     * resolving.
     */
    private final Map<String, Object> playbackRecords = new HashMap<>();
    /**
     * Seek target requested before playback started; onPlaybackStarted consumes it.
     */
    private Calendar pendingPlaybackSeekTime = null;
    /**
     * Incremented by every seekPlayback and every clearPlaybackState. A delayed seek retry
     * captures the value and quits when it no longer matches.
     */
    private int playbackSeekVersion = 0;
    /**
     * Rate requested before playback started. onPlaybackStarted moves it into currentPlaybackRate.
     */
    private Integer pendingPlaybackRate = null;
    /**
     * Rate that delayed rate attempts must still match to run. Null, as set by clearPlaybackState,
     * cancels all of them.
     */
    private Integer currentPlaybackRate = null;
    /**
     * Set by onPlaybackStarted and cleared by finish or stop signals. Seek and rate requests are
     * queued while it is false.
     */
    private boolean isPlaybackStarted = false;
    /**
     * Separates playback from live view for handleMessage and the surface callbacks. Callers set
     * it, because clearPlaybackState leaves it alone.
     */
    private boolean isPlaybackMode = false;
    /**
     * True when the current record is an EZCloudRecordFile; applyPlaybackRate then picks the
     * cloud-rate API.
     */
    private boolean isCloudPlaybackMode = false;
    /**
     * Selects the backend. initSDK sets it to false only for kind "ezviz" and to true for any
     * other kind, including a missing one.
     */
    private boolean isHikvisionSDK = false;

    public EzvizManager(ReactApplicationContext reactContext) {
        context = reactContext;
    }

    @Override
    public String getName() {
        return "EzvizView";
    }

    @NonNull
    @Override
    protected EzvizView createViewInstance(@NonNull ThemedReactContext reactContext) {
        Logger.d(TAG, "createViewInstance");
        // Each new view replaces the one the manager controls; earlier instances are no longer
        // referenced here.
        playerView = new EzvizView(reactContext);
        return playerView;
    }

    /**
     * With kind "ezviz" the SDK is set up from appKey and accessToken and the promise resolves at
     * once. Otherwise CloudOpenSDK is set up and the promise settles later in its callback. The
     * backend flag is set before the tokens are validated, so a rejected call still switches the
     * backend.
     */
    @ReactMethod
    public void initSDK(ReadableMap map, Promise promise) {
        Logger.d(TAG, "initSDK", map.toString());
        try {
            Activity currentActivity = context.getCurrentActivity();
            if (currentActivity == null) {
                promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
                return;
            }
            // getStringParam gives null for a missing or null key, so the null checks below cover
            // absent fields.
            String sdkType = getStringParam(map, "kind");
            String accessToken = getStringParam(map, "accessToken");
            if ("ezviz".equals(sdkType)) {
                isHikvisionSDK = false;
                String appKey = getStringParam(map, "appKey");
                if (appKey == null || appKey.equals("") || accessToken == null || accessToken.equals("")) {
                    promise.reject("INIT_SDK_ERROR", "appKey or accessToken is empty");
                    return;
                }
                // Turns SDK logging on and P2P off before initLib, then applies the token to the
                // singleton.
                EZOpenSDK.showSDKLog(true);
                EZOpenSDK.enableP2P(false);
                EZOpenSDK.initLib(currentActivity.getApplication(), appKey);
                EZOpenSDK.getInstance().setAccessToken(accessToken);
                promise.resolve(true);
            } else {
                isHikvisionSDK = true;
                // An empty or missing accessToken falls back to the oauthToken field; only when
                // both are empty is the call rejected.
                String hikvisionAccessToken = accessToken;
                if (hikvisionAccessToken == null || hikvisionAccessToken.equals("")) {
                    hikvisionAccessToken = getStringParam(map, "oauthToken");
                }
                if (hikvisionAccessToken == null || hikvisionAccessToken.equals("")) {
                    promise.reject("INIT_SDK_ERROR", "accessToken is empty");
                    return;
                }
                Application application = (Application) context.getApplicationContext();
                // This catch only sees exceptions thrown while init runs. Failures reported later
                // through onFailed reject the promise there.
                CloudOpenSDK.getInstance().setLogDebugMode(true)
                    .setDataCacheEncrypt(true, "DATA_CACHE_SECRET")
                    .init(application, hikvisionAccessToken, new OnCommonCallBack() {
                        @Override
                        public void onSuccess() {
                            Logger.d(TAG, "SDK初始化成功");
                            promise.resolve(true);
                        }

                        @Override
                        public void onFailed(Exception e) {
                            Logger.e(TAG, "SDK初始化失败", e);
                            promise.reject("INIT_SDK_ERROR", e.getMessage(), e);
                        }
                    });
            }
        } catch (Exception e) {
            Logger.e(TAG, "SDK初始化异常", e);
            promise.reject("INIT_SDK_ERROR", e.getMessage(), e);
        }
    }

    /**
     * Starts live view. Any current player is stopped and playback state is reset first, so queued
     * seeks or rates from an earlier playback cannot fire against this player.
     */
    @ReactMethod
    public void play(String deviceId, int cameraNo, String validCode) {
        Logger.d(TAG, "play", deviceId, cameraNo);
        stopCurrentPlayer();
        clearPlaybackState();
        isPlaybackMode = false;
        // With the CloudOpenSDK backend, live view still uses an EZOpenSDK player obtained through
        // CloudOpenSDK.getEZOpenSDK().
        EZOpenSDK sdk = isHikvisionSDK ? CloudOpenSDK.getEZOpenSDK() : EZOpenSDK.getInstance();
        if (sdk == null) {
            Logger.e(TAG, "play: sdk not initialized");
            return;
        }
        player = sdk.createPlayer(deviceId, cameraNo);
        // Handler(Callback) binds to the calling thread's Looper, so handleMessage runs on that
        // thread.
        player.setHandler(new Handler(this));

        if (validCode != null && !validCode.equals("")) {
            player.setPlayVerifyCode(validCode);
        }

        // Without a view, the player is created and kept but not attached or started.
        if (playerView != null) {
            SurfaceHolder holder = playerView.getHolder();
            player.setSurfaceHold(holder);
            // Registering the callback lets surfaceCreated restart real play after the surface is
            // recreated.
            holder.addCallback(this);
            player.startRealPlay();
        }
    }

    /**
     * Searches synchronously on the calling thread. The answer is a list sorted by start time, and
     * the returned ids are what playback and playbackAt accept.
     */
    @ReactMethod
    public void searchPlaybackRecords(ReadableMap params, Promise promise) {
        try {
            String deviceId = params.getString("deviceSerial");
            int cameraNo = params.getInt("cameraNo");
            Calendar startTime = calendarFromValue(params.getString("beginTime"));
            Calendar endTime = calendarFromValue(params.getString("endTime"));
            // "cloud", "device" or "all", where "all" is the default; any other source skips both
            // searches and resolves an empty array.
            String type = params.hasKey("source") ? params.getString("source") : "all";
            if (deviceId == null || startTime == null || endTime == null) {
                promise.reject("SEARCH_PLAYBACK_RECORDS_ERROR", "invalid params");
                return;
            }
            Logger.d(TAG, "searchPlaybackRecords", deviceId, cameraNo, type);
            // The cache is cleared before searching, so a failed search leaves no playable ids
            // behind.
            playbackRecords.clear();
            List<WritableMap> records = new ArrayList<>();
            EZOpenSDK sdk = isHikvisionSDK ? CloudOpenSDK.getEZOpenSDK() : EZOpenSDK.getInstance();
            if (sdk == null) {
                promise.reject("SEARCH_PLAYBACK_RECORDS_ERROR", "sdk not initialized");
                return;
            }
            if ("cloud".equals(type) || "all".equals(type)) {
                records.addAll(normalizeCloudRecords(sdk.searchRecordFileFromCloud(deviceId, cameraNo, startTime, endTime), deviceId, cameraNo));
            }
            if ("device".equals(type) || "all".equals(type)) {
                records.addAll(normalizeDeviceRecords(sdk.searchRecordFileFromDevice(deviceId, cameraNo, startTime, endTime), deviceId, cameraNo));
            }
            // Sorting the strings works because isoStringFromCalendar gives fixed-width UTC text,
            // so lexical order matches time order. A null start time becomes "" and sorts first.
            Collections.sort(records, Comparator.comparing(record -> record.getString("startTime")));
            WritableArray result = Arguments.createArray();
            for (WritableMap record : records) {
                result.pushMap(record);
            }
            promise.resolve(result);
        } catch (Exception e) {
            Logger.e(TAG, e);
            promise.reject("SEARCH_PLAYBACK_RECORDS_ERROR", e.getMessage(), e);
        }
    }

    /**
     * Starts playback from the record's beginning, with no pending seek or rate.
     */
    @ReactMethod
    public void playback(String recordId, String validCode, Promise promise) {
        startPlaybackRecord(recordId, validCode, null, null, promise);
    }

    @ReactMethod
    public void playbackAt(String recordId, String validCode, String start, int rate, Promise promise) {
        // Accepts the same formats as calendarFromValue; anything unparsable is rejected before
        // the current player is touched.
        Calendar seekTime = calendarFromValue(start);
        if (seekTime == null) {
            promise.reject("PLAYBACK_ERROR", "invalid offset time");
            return;
        }
        startPlaybackRecord(recordId, validCode, seekTime, getSupportedPlaybackRate(rate), promise);
    }

    /**
     * The record id must come from the most recent search. The old player is stopped and state is
     * reset before the new one is built, and the seek and rate are held as pending until
     * onPlaybackStarted.
     */
    private void startPlaybackRecord(String recordId, String validCode, Calendar seekTime, Integer rate, Promise promise) {
        Object playbackRecord = playbackRecords.get(recordId);
        if (playbackRecord == null) {
            promise.reject("PLAYBACK_ERROR", "record not found");
            return;
        }
        try {
            stopCurrentPlayer();
            clearPlaybackState();
            isPlaybackMode = true;
            isCloudPlaybackMode = playbackRecord instanceof EZCloudRecordFile;
            pendingPlaybackSeekTime = seekTime;
            // A null rate leaves currentPlaybackRate null after the reset, so no rate is applied
            // once playback starts.
            if (rate != null) {
                pendingPlaybackRate = rate;
                currentPlaybackRate = rate;
            }
            Map<String, Object> recordMeta = getPlaybackRecordMeta(recordId);
            String deviceSerial;
            int cameraNo;
            // Cloud records carry their own serial and camera. A null serial falls back to the
            // metadata serial, and a cameraNo of 0 falls back to the metadata cameraNo: record 0
            // with metadata 2 gives 2, while record 3 stays 3.
            if (playbackRecord instanceof EZCloudRecordFile) {
                EZCloudRecordFile cloudRecord = (EZCloudRecordFile) playbackRecord;
                deviceSerial = fallback(cloudRecord.getDeviceSerial(), recordMeta == null ? null : (String) recordMeta.get("deviceSerial"));
                Integer metaCameraNo = recordMeta == null ? null : (Integer) recordMeta.get("cameraNo");
                cameraNo = cloudRecord.getCameraNo() == 0 && metaCameraNo != null ? metaCameraNo : cloudRecord.getCameraNo();
            } else {
                // Device records take serial and camera only from the metadata map that
                // normalizeDeviceRecords stored.
                if (recordMeta == null) {
                    promise.reject("PLAYBACK_ERROR", "record metadata not found");
                    return;
                }
                deviceSerial = (String) recordMeta.get("deviceSerial");
                cameraNo = (Integer) recordMeta.get("cameraNo");
            }
            // A camera number of 0 counts as invalid here, matching the use of 0 above as "not
            // set".
            if (deviceSerial == null || deviceSerial.equals("") || cameraNo == 0) {
                promise.reject("PLAYBACK_ERROR", "record metadata invalid");
                return;
            }
            boolean started = false;
            // Without a view, started stays false and the call is rejected, after the previous
            // player has already been stopped.
            if (playerView != null) {
                SurfaceHolder holder = playerView.getHolder();
                holder.addCallback(this);
                if (isHikvisionSDK) {
                    hikvisionPlayer = CloudOpenSDK.getInstance().createPlayer(deviceSerial, cameraNo);
                    // The CloudOpenSDK player reports both through handler messages and through
                    // this listener, which calls onPlaybackStarted on success.
                    hikvisionPlayer.setMsgHandler(new Handler(this));
                    hikvisionPlayer.setOnBackPlayListener(new CloudOpenSDKListener.OnBackPlayListener() {
                        @Override
                        public void onBackPlaySuccess() {
                            onPlaybackStarted();
                        }

                        // Finish and stop both clear the started flag and the pending seek, so
                        // later seeks are queued instead of sent to a player that is not playing.
                        @Override
                        public void onBackPlayFinish() {
                            isPlaybackStarted = false;
                            pendingPlaybackSeekTime = null;
                        }

                        @Override
                        public void onStopBackPlaySuccess() {
                            isPlaybackStarted = false;
                            pendingPlaybackSeekTime = null;
                        }

                        // The error event carries only the code; num, desc and url go to the log
                        // only, or nowhere.
                        @Override
                        public void onBackPlayFailed(int code, String num, String desc, String url) {
                            WritableMap event = Arguments.createMap();
                            event.putInt("code", code);
                            EventSender.emit(context, "ezviz-player-error", event);
                            Logger.e(TAG, "The hikvision playback player is abnormal - " + code + " " + num);
                        }
                    });
                    if (validCode != null && !validCode.equals("")) {
                        hikvisionPlayer.setPlayVerifyCode(validCode);
                    }
                    hikvisionPlayer.setSurfaceHolder(holder);
                    // started is only the synchronous return of startPlayback; the real start is
                    // signalled later through the listener or handleMessage.
                    started = playbackRecord instanceof EZCloudRecordFile
                        ? hikvisionPlayer.startPlayback((EZCloudRecordFile) playbackRecord)
                        : hikvisionPlayer.startPlayback((EZDeviceRecordFile) playbackRecord);
                } else {
                    // On the EZOpenSDK path, start and stop are signalled only through handler
                    // messages.
                    player = EZOpenSDK.getInstance().createPlayer(deviceSerial, cameraNo);
                    player.setHandler(new Handler(this));
                    if (validCode != null && !validCode.equals("")) {
                        player.setPlayVerifyCode(validCode);
                    }
                    player.setSurfaceHold(holder);
                    started = playbackRecord instanceof EZCloudRecordFile
                        ? player.startPlayback((EZCloudRecordFile) playbackRecord)
                        : player.startPlayback((EZDeviceRecordFile) playbackRecord);
                }
            }
            if (!started) {
                promise.reject("PLAYBACK_ERROR", "start playback failed");
                return;
            }
            promise.resolve(true);
        } catch (Exception e) {
            Logger.e(TAG, e);
            promise.reject("PLAYBACK_ERROR", e.getMessage(), e);
        }
    }

    /**
     * Reads the player's on-screen-display time and resolves it as a UTC ISO string, or "" when
     * the SDK returns null.
     */
    @ReactMethod
    public void getPlaybackTime(Promise promise) {
        if (player == null && hikvisionPlayer == null) {
            promise.reject("GET_PLAYBACK_TIME_ERROR", "player not found");
            return;
        }
        // When the CloudOpenSDK backend is in live view, only player is set, so the call falls
        // through to the EZOpenSDK player below.
        if (isHikvisionSDK && hikvisionPlayer != null) {
            promise.resolve(isoStringFromCalendar(hikvisionPlayer.getEzPlayer().getOSDTime()));
            return;
        }
        promise.resolve(isoStringFromCalendar(player.getOSDTime()));
    }

    /**
     * Resolves true whether or not the seek lands. If playback has not started yet, the time is
     * stored as pending and applied by onPlaybackStarted.
     */
    @ReactMethod
    public void seekPlayback(String start, Promise promise) {
        Calendar seekTime = calendarFromValue(start);
        if (seekTime == null) {
            promise.reject("SEEK_PLAYBACK_ERROR", "invalid offset time");
            return;
        }
        if (player == null && hikvisionPlayer == null) {
            promise.reject("SEEK_PLAYBACK_ERROR", "player not found");
            return;
        }
        // Taking a new version first makes any retry chain left from an earlier seek quit at its
        // next check.
        int seekVersion = ++playbackSeekVersion;
        if (!isPlaybackStarted) {
            pendingPlaybackSeekTime = seekTime;
            promise.resolve(true);
            return;
        }
        // Clears any pending seek so onPlaybackStarted will not jump back to an older target.
        pendingPlaybackSeekTime = null;
        boolean seekResult = seekCurrentPlayback(seekTime);
        // After a seek, any rate other than 1 is pushed again through the immediate and delayed
        // rate attempts.
        if (currentPlaybackRate != null && currentPlaybackRate != 1) {
            applyPlaybackRateAfterPlaybackReady(currentPlaybackRate);
        }
        // A failed seek gets up to three more tries, 300 ms apart, through retryPlaybackSeek.
        if (!seekResult) {
            Logger.d(TAG, "initial seek playback not ready, waiting for delayed retry - " + start);
            retryPlaybackSeek(seekTime, seekVersion, 1);
        }
        promise.resolve(true);
    }

    /**
     * Before start, the rate is stored as both pending and current. After start it is applied now
     * and then repeated by the delayed attempts; rate 1 gets no repeats.
     */
    @ReactMethod
    public void setPlaybackRate(int rate, Promise promise) {
        int safeRate = getSupportedPlaybackRate(rate);
        if (player == null && hikvisionPlayer == null) {
            promise.reject("SET_PLAYBACK_RATE_ERROR", "player not found");
            return;
        }
        if (!isPlaybackStarted) {
            pendingPlaybackRate = safeRate;
            currentPlaybackRate = safeRate;
            promise.resolve(true);
            return;
        }
        // When the immediate attempt fails, the CloudOpenSDK backend still resolves and relies on
        // the delayed attempts, while the EZOpenSDK backend rejects.
        if (!applyPlaybackRate(safeRate)) {
            if (isHikvisionSDK) {
                pendingPlaybackRate = null;
                currentPlaybackRate = safeRate;
                applyPlaybackRateAfterPlaybackReady(safeRate);
                promise.resolve(true);
                return;
            }
            promise.reject("SET_PLAYBACK_RATE_ERROR", "set playback rate failed");
            return;
        }
        // Current is set before scheduling because each delayed attempt runs only if its rate
        // still equals currentPlaybackRate.
        pendingPlaybackRate = null;
        currentPlaybackRate = safeRate;
        applyPlaybackRateAfterPlaybackReady(safeRate);
        promise.resolve(true);
    }

    /**
     * Pauses whichever player is active; it rejects when the SDK call returns false or there is no
     * player to pause.
     */
    @ReactMethod
    public void pausePlayback(Promise promise) {
        if (player == null && hikvisionPlayer == null) {
            promise.reject("PAUSE_PLAYBACK_ERROR", "player not found");
            return;
        }
        if (!pauseCurrentPlayback()) {
            promise.reject("PAUSE_PLAYBACK_ERROR", "pause playback failed");
            return;
        }
        promise.resolve(true);
    }

    /**
     * Resumes the active player and rejects when the SDK call returns false.
     */
    @ReactMethod
    public void resumePlayback(Promise promise) {
        if (player == null && hikvisionPlayer == null) {
            promise.reject("RESUME_PLAYBACK_ERROR", "player not found");
            return;
        }
        if (!resumeCurrentPlayback()) {
            promise.reject("RESUME_PLAYBACK_ERROR", "resume playback failed");
            return;
        }
        // A non-normal rate is pushed again after resuming, through the same immediate and delayed
        // attempts.
        if (currentPlaybackRate != null && currentPlaybackRate != 1) {
            applyPlaybackRateAfterPlaybackReady(currentPlaybackRate);
        }
        promise.resolve(true);
    }

    /**
     * Does nothing unless a player exists. Otherwise it stops and resets the player, clears the
     * view on the UI thread, and then clears the host activity's lifecycle callback through
     * reflection.
     */
    @ReactMethod
    public void stop() {
        Logger.d(TAG, "stop");
        if (player != null || hikvisionPlayer != null) {
            Logger.d(TAG, "stopRealPlay");
            stopCurrentPlayer();
            clearPlaybackState();
            isPlaybackMode = false;
            // The cast assumes the current activity is a ReactActivity.
            ReactActivity currentActivity = (ReactActivity) context.getCurrentActivity();
            if (currentActivity != null) {
                try {
                    // The view is torn down on the UI thread, while the reflection below runs at
                    // once on the calling thread.
                    currentActivity.runOnUiThread(() -> {
                        if (playerView != null) {
                            playerView.removeAllViews();
                        }
                        playerView = null;
                    });
                    // 用应用的包名 + .MainActivity 查找宿主 MainActivity.java 对应的 Class 对象
                    Logger.d(TAG, "clearLifecycleCallback");
                    Class activityClass = Class.forName(currentActivity.getPackageName() + ".MainActivity");
                    // getDeclaredMethod finds only methods declared on MainActivity itself, not
                    // inherited ones; if the method is not there, the NoSuchMethodException
                    // handler logs it.
                    Method setLifeCycleCallbackMethod = activityClass.getDeclaredMethod("setLifecycleCallback", new Class[]{Application.ActivityLifecycleCallbacks.class} );
                    if (setLifeCycleCallbackMethod != null) {
                        // setAccessible allows the call even when the method is not public.
                        setLifeCycleCallbackMethod.setAccessible(true);
                        // 将传进函数中的 currentActivity 变量的 lifeCycleCallback 属性清空
                        setLifeCycleCallbackMethod.invoke(currentActivity, new Object[]{null});
                    }
                }
                catch (ClassNotFoundException ce) {
                    Logger.e(TAG, "fail to  setLifecycleCallback ClassNotFoundException", ce);
                }
                catch (IllegalAccessException ge) {
                    Logger.e(TAG, "fail to  setLifecycleCallback IllegalAccessException", ge);
                }
                catch (IllegalArgumentException ae) {
                    Logger.e(TAG, "fail to  setLifecycleCallback IllegalArgumentException", ae);
                }
                catch (InvocationTargetException ie) {
                    Logger.e(TAG, "fail to  setLifecycleCallback InvocationTargetException", ie);
                }
                catch (NoSuchMethodException me) {
                    Logger.e(TAG, "fail to  setLifecycleCallback, NoSuchMethodException", me);
                }
            } else {
                // Without an activity, the view reference is dropped directly, on the calling
                // thread.
                playerView = null;
            }
        }
    }

    /**
     * Stops and resets the player but leaves the view and the activity untouched.
     */
    @ReactMethod
    public void stopPlay() {
        Logger.d(TAG, "stopPlay");
        stopCurrentPlayer();
        clearPlaybackState();
        isPlaybackMode = false;
    }

    /**
     * Saves a frame without the shrink animation. It uses the SDK capture when that gives a
     * bitmap, and otherwise grabs from the view's surface. Any synchronous failure resolves ""
     * instead of rejecting.
     */
    @ReactMethod
    public void takeCaptureWithoutAnimate(Promise promise) {
        Logger.d(TAG, "takeCaptureWithoutAnimate");
        try {
            // Null when no player exists or the SDK returns no bitmap, which sends the call to the
            // surface grab below.
            Bitmap bitmap = captureCurrentPicture();
            if (bitmap != null) {
                context.runOnUiQueueThread(() -> {
                    saveCaptureWithoutAnimate(bitmap, promise, null);
                });
            } else {
                // The grab delivers its bitmap and a HandlerThread in a callback; saving is moved
                // onto the UI queue thread.
                EzvizUtil util = new EzvizUtil();
                util.getBitMapFromSurfaceView(playerView.getSurfaceView(), (bitmapObject, thread) -> {
                    context.runOnUiQueueThread(() -> {
                        saveCaptureWithoutAnimate(bitmapObject, promise, thread);
                    });

                    return null;
                });
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
            // This covers a null playerView, among other errors, and the caller gets an empty
            // path.
            promise.resolve("");
        }
    }

    /**
     * Saves at quality 100 under "CAPTURES" and resolves the saved path; an IOException rejects.
     */
    private void saveCaptureWithoutAnimate(Bitmap bitmap, Promise promise, HandlerThread thread) {
        try {
            // Writes the bitmap through FileUtil.saveImageToFile and resolves the path it returns.
            String path = FileUtil.saveImageToFile(context, bitmap, 100, "CAPTURES");
            promise.resolve(path);
        } catch (IOException e) {
            Logger.e(TAG, e);
            promise.reject("FILEUTIL_MODULE_ERROR", e.getMessage(), e);
        }
    }

    /**
     * Saves the frame under "Screenshots" with a shrink-to-corner animation. It uses the SDK
     * capture first and the surface grab when that gives null, and rejects with an empty message
     * when no player exists.
     */
    @ReactMethod
    public void takeCapture(Promise promise) {
        Logger.d(TAG, "takeCapture");
        // Without an EZOpenSDK player the port is taken as 0 when a CloudOpenSDK player exists, so
        // the capture still runs through it. With no player at all it is rejected.
        int port = player != null ? player.getPlayPort() : hikvisionPlayer != null ? 0 : -1;
        // A negative port means no player is present.
        if (port >= 0) {
            Bitmap bitmap = captureCurrentPicture();

            if (bitmap != null) {
                context.runOnUiQueueThread(() -> {
                    saveCapture(bitmap, promise, null);
                });
            } else {
                EzvizUtil util = new EzvizUtil();
                util.getBitMapFromSurfaceView(playerView.getSurfaceView(), (bitmapObject, thread) -> {
                    context.runOnUiQueueThread(() -> {
                        saveCapture(bitmapObject, promise, thread);
                    });

                    return null;
                });
            }
        } else {
            promise.reject("TAKE_CAPTURE_ERROR", "");
        }
    }

    /**
     * Saves the bitmap first, then lays a full-size copy over the view and animates it away. The
     * promise resolves only in the animation's end action.
     */
    private void saveCapture(Bitmap bitmap, Promise promise, HandlerThread thread) {
        try {
            String path = FileUtil.saveImageToFile(context, bitmap, 100, "Screenshots");

            // 截图动画
            Rect visibleRect = new Rect();
            playerView.getGlobalVisibleRect(visibleRect);
            // 目标座标为预览控件右下角附近
            float moveX = (visibleRect.right -  dpToPx(60)) - visibleRect.width() / 2;
            float moveY = (visibleRect.bottom - dpToPx(40)) - visibleRect.height() / 2;

            // The overlay is added as a child of playerView and removed again in the end action.
            ImageView imageView = new ImageView(context);
            playerView.addView(imageView);
            imageView.setImageBitmap(bitmap);
            imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ));
            imageView.animate()
                // 缩放至 0
                .scaleX(0)
                .scaleY(0)
                // 移动座标至目标位置
                .x(moveX)
                .y(moveY)
                .withEndAction(() -> {
                    // 清空图片，防止内存泄漏
                    imageView.setImageBitmap(null);
                    playerView.removeView(imageView);

                    // The bitmap is recycled only after the image view has released it.
                    if (bitmap != null) {
                        bitmap.recycle();
                        promise.resolve(path);
                    }

                    // Ends the thread handed over by the surface grab; it is null on the
                    // SDK-capture path.
                    if (thread != null) {
                        thread.quitSafely();
                    }
                })
                .start();
        } catch (IOException e) {
            Logger.e(TAG, e);
            promise.reject("TAKE_CAPTURE_ERROR", e.getMessage(), e);
        }
    }

    /**
     * Gives null for a null map, a missing key or a null value, so callers need only null and ""
     * checks.
     */
    private String getStringParam(ReadableMap params, String name) {
        if (params != null && params.hasKey(name) && !params.isNull(name)) {
            return params.getString(name);
        }

        return null;
    }

    /**
     * Turns cloud search results into JS maps and caches each SDK object and its metadata under a
     * generated id. A null list gives an empty result.
     */
    private List<WritableMap> normalizeCloudRecords(List<EZCloudRecordFile> files, String deviceSerial, int cameraNo) {
        List<WritableMap> result = new ArrayList<>();
        if (files == null) {
            return result;
        }
        for (EZCloudRecordFile file : files) {
            // The id is "cloud_" + serial + "_" + camera + "_" + file id, or the start time when
            // the file id is null. Serial S1, camera 1 and file id F9 give "cloud_S1_1_F9". Equal
            // ids overwrite earlier cache entries, but both items stay in the returned list.
            String id = "cloud_" + deviceSerial + "_" + cameraNo + "_" + fallback(file.getFileId(), isoStringFromCalendar(file.getStartTime()));
            playbackRecords.put(id, file);
            Map<String, Object> recordMeta = new HashMap<>();
            recordMeta.put("deviceSerial", fallback(file.getDeviceSerial(), deviceSerial));
            // A record cameraNo of 0 is replaced by the searched camera, matching the fallback in
            // startPlaybackRecord.
            recordMeta.put("cameraNo", file.getCameraNo() == 0 ? cameraNo : file.getCameraNo());
            playbackRecords.put(id + "_meta", recordMeta);
            WritableMap item = Arguments.createMap();
            item.putString("id", id);
            item.putString("source", "cloud");
            item.putString("deviceSerial", fallback(file.getDeviceSerial(), deviceSerial));
            item.putInt("cameraNo", file.getCameraNo() == 0 ? cameraNo : file.getCameraNo());
            item.putString("startTime", isoStringFromCalendar(file.getStartTime()));
            item.putString("endTime", isoStringFromCalendar(file.getStopTime()));
            // fallback replaces only null, so an empty cover or file id stays empty.
            item.putString("coverPic", fallback(file.getCoverPic(), ""));
            item.putString("fileId", fallback(file.getFileId(), ""));
            // fileSize is sent as 0 for every cloud record.
            item.putInt("fileSize", 0);
            item.putInt("type", file.getVideoType());
            result.add(item);
        }
        return result;
    }

    /**
     * Turns device search results into JS maps. Serial and camera come from the search parameters,
     * because nothing is read from the device file for them.
     */
    private List<WritableMap> normalizeDeviceRecords(List<EZDeviceRecordFile> files, String deviceSerial, int cameraNo) {
        List<WritableMap> result = new ArrayList<>();
        if (files == null) {
            return result;
        }
        // The list index ends each id, so records with the same start time still get distinct ids:
        // two such files end in "_0" and "_1".
        int index = 0;
        for (EZDeviceRecordFile file : files) {
            String id = "device_" + deviceSerial + "_" + cameraNo + "_" + isoStringFromCalendar(file.getStartTime()) + "_" + index;
            playbackRecords.put(id, file);
            Map<String, Object> recordMeta = new HashMap<>();
            // startPlaybackRecord depends on this metadata, since device records are not asked for
            // their serial.
            recordMeta.put("deviceSerial", deviceSerial);
            recordMeta.put("cameraNo", cameraNo);
            playbackRecords.put(id + "_meta", recordMeta);
            WritableMap item = Arguments.createMap();
            item.putString("id", id);
            item.putString("source", "device");
            item.putString("deviceSerial", deviceSerial);
            item.putInt("cameraNo", cameraNo);
            item.putString("startTime", isoStringFromCalendar(file.getStartTime()));
            item.putString("endTime", isoStringFromCalendar(file.getStopTime()));
            item.putString("coverPic", "");
            item.putString("fileId", "");
            item.putInt("fileSize", 0);
            item.putInt("type", file.getType());
            result.add(item);
            index++;
        }
        return result;
    }

    /**
     * Returns null when the id has no metadata entry; the unchecked cast relies on "_meta" keys
     * holding only maps.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getPlaybackRecordMeta(String id) {
        return (Map<String, Object>) playbackRecords.get(id + "_meta");
    }

    private Calendar getPlaybackRecordStopTime(Object playbackRecord) {
        if (playbackRecord instanceof EZCloudRecordFile) {
            return ((EZCloudRecordFile) playbackRecord).getStopTime();
        }
        if (playbackRecord instanceof EZDeviceRecordFile) {
            return ((EZDeviceRecordFile) playbackRecord).getStopTime();
        }
        return null;
    }

    /**
     * Tries three patterns in order and returns the first that parses, or null when none does.
     * Formats with a literal Z are read as UTC; the space-separated one is read in the device's
     * default zone.
     */
    private Calendar calendarFromValue(String value) {
        if (value == null || value.equals("")) {
            return null;
        }
        // Order matters: a value without milliseconds fails the first pattern and is caught by the
        // second.
        List<String> formats = new ArrayList<>();
        formats.add("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        formats.add("yyyy-MM-dd'T'HH:mm:ss'Z'");
        formats.add("yyyy-MM-dd HH:mm:ss");
        for (String format : formats) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
                if (format.contains("'Z'")) {
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                // SimpleDateFormat.parse(String) need not consume the whole string, so trailing
                // text after a match is ignored.
                Date date = formatter.parse(value);
                if (date != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    return calendar;
                }
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /**
     * Formats as UTC with milliseconds and a literal Z, giving "" for null. The fixed width is
     * what lets searchPlaybackRecords sort these strings.
     */
    private String isoStringFromCalendar(Calendar calendar) {
        if (calendar == null) {
            return "";
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(calendar.getTime());
    }

    /**
     * Resets per-playback state but not isPlaybackMode, which callers set themselves.
     */
    private void clearPlaybackState() {
        pendingPlaybackSeekTime = null;
        // Bumping the version cancels seek retries, and nulling currentPlaybackRate cancels
        // delayed rate attempts, because Integer.valueOf(rate).equals(null) is false.
        playbackSeekVersion++;
        pendingPlaybackRate = null;
        currentPlaybackRate = null;
        isPlaybackStarted = false;
        isCloudPlaybackMode = false;
    }

    /**
     * Calls both stop methods on each player, so it works whether live view or playback was
     * running, and then drops the references.
     */
    private void stopCurrentPlayer() {
        if (player != null) {
            player.stopRealPlay();
            player.stopPlayback();
            player = null;
        }
        if (hikvisionPlayer != null) {
            hikvisionPlayer.stopRealPlay();
            hikvisionPlayer.stopPlayback();
            hikvisionPlayer = null;
        }
    }

    /**
     * Prefers the CloudOpenSDK player when that backend is active and falls back to the EZOpenSDK
     * player. Returns false when neither exists.
     */
    private boolean seekCurrentPlayback(Calendar seekTime) {
        if (isHikvisionSDK && hikvisionPlayer != null) {
            return hikvisionPlayer.seekPlayback(seekTime);
        }
        if (player != null) {
            return player.seekPlayback(seekTime);
        }
        return false;
    }

    /**
     * The CloudOpenSDK player is paused through its inner EZPlayer, which must be non-null.
     */
    private boolean pauseCurrentPlayback() {
        if (isHikvisionSDK && hikvisionPlayer != null && hikvisionPlayer.getEzPlayer() != null) {
            return hikvisionPlayer.getEzPlayer().pausePlayback();
        }
        if (player != null) {
            return player.pausePlayback();
        }
        return false;
    }

    /**
     * Mirrors pauseCurrentPlayback for resuming, with the same player preference.
     */
    private boolean resumeCurrentPlayback() {
        if (isHikvisionSDK && hikvisionPlayer != null && hikvisionPlayer.getEzPlayer() != null) {
            return hikvisionPlayer.getEzPlayer().resumePlayback();
        }
        if (player != null) {
            return player.resumePlayback();
        }
        return false;
    }

    /**
     * Runs once the backend signals that playback has started. The CloudOpenSDK player can signal
     * through both the listener and handler messages, and a later call finds the pending seek
     * already cleared.
     */
    private void onPlaybackStarted() {
        isPlaybackStarted = true;
        if (playerView != null) {
            // Posting to the view runs hideProgress on the UI thread, since this can be called
            // from the handler or listener thread.
            playerView.post(() -> {
                playerView.hideProgress();
            });
        }
        openCurrentSound();
        if (pendingPlaybackSeekTime != null) {
            // The version is captured before seeking so that a newer seekPlayback or a reset stops
            // the retries.
            int seekVersion = playbackSeekVersion;
            boolean seekResult = seekCurrentPlayback(pendingPlaybackSeekTime);
            if (!seekResult) {
                retryPlaybackSeek(pendingPlaybackSeekTime, seekVersion, 1);
            }
            // Cleared even after a failed seek, because the retry chain holds its own copy of the
            // time.
            pendingPlaybackSeekTime = null;
        }
        // A rate queued before start becomes current here, so the delayed attempts scheduled next
        // pass their match check.
        if (pendingPlaybackRate != null) {
            currentPlaybackRate = pendingPlaybackRate;
            pendingPlaybackRate = null;
        }
        if (currentPlaybackRate != null) {
            applyPlaybackRateAfterPlaybackReady(currentPlaybackRate);
        }
    }

    /**
     * Opens audio on the active player, preferring the CloudOpenSDK one when that backend is set.
     */
    private void openCurrentSound() {
        if (isHikvisionSDK && hikvisionPlayer != null) {
            hikvisionPlayer.openSound();
            return;
        }
        if (player != null) {
            player.openSound();
        }
    }

    /**
     * Closes audio on the same player that openCurrentSound would pick.
     */
    private void closeCurrentSound() {
        if (isHikvisionSDK && hikvisionPlayer != null) {
            hikvisionPlayer.closeSound();
            return;
        }
        if (player != null) {
            player.closeSound();
        }
    }

    /**
     * Returns null when there is no player, and callers then fall back to grabbing the surface.
     */
    private Bitmap captureCurrentPicture() {
        if (isHikvisionSDK && hikvisionPlayer != null) {
            return hikvisionPlayer.capturePicture();
        }
        if (player != null) {
            return player.capturePicture();
        }
        return null;
    }

    /**
     * Sets the speed on the active player and reports success as a boolean; SDK exceptions are
     * logged and turned into false.
     */
    private boolean applyPlaybackRate(int rate) {
        if (player == null && hikvisionPlayer == null) {
            return false;
        }
        if (isHikvisionSDK && hikvisionPlayer != null) {
            // CloudOpenSDK cloud playback tries the cloud-rate API first and uses the generic rate
            // API on the inner player if that fails.
            if (isCloudPlaybackMode && hikvisionPlayer.getEzPlayer() != null) {
                // Rate 2 skips the cloud API because getCloudPlaybackRate has no case for 2 and
                // would return the 1x value.
                if (rate != 2) {
                    try {
                        if (hikvisionPlayer.getEzPlayer().setCloudPlaybackRate(getCloudPlaybackRate(rate))) {
                            return true;
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, e);
                    }
                }
                try {
                    return hikvisionPlayer.getEzPlayer().setPlaybackRate(getPlaybackRate(rate));
                } catch (Exception e) {
                    Logger.e(TAG, e);
                    return false;
                }
            }
            // CloudOpenSDK device playback sets the rate on the outer player.
            try {
                return hikvisionPlayer.setPlaybackRate(getPlaybackRate(rate));
            } catch (Exception e) {
                Logger.e(TAG, e);
                return false;
            }
        }
        // The EZOpenSDK player gets the same generic rate value in both branches.
        return isCloudPlaybackMode ? player.setPlaybackRate(getPlaybackRate(rate)) : player.setPlaybackRate(getPlaybackRate(rate));
    }

    /**
     * Each attempt waits 300 ms on the main looper. Attempts 1 to 3 run as long as seeks keep
     * failing, so one failed seek gets at most three retries.
     */
    private void retryPlaybackSeek(Calendar seekTime, int seekVersion, int attempt) {
        new Handler(context.getMainLooper()).postDelayed(() -> {
            // The attempt quits when a newer seek or reset changed the version, the player is
            // gone, or playback is no longer marked as started.
            if (seekVersion != playbackSeekVersion || (player == null && hikvisionPlayer == null) || !isPlaybackStarted) {
                return;
            }
            boolean seekResult = seekCurrentPlayback(seekTime);
            Logger.d(TAG, "retry playback seek - " + attempt + " result - " + seekResult);
            if (!seekResult && attempt < 3) {
                retryPlaybackSeek(seekTime, seekVersion, attempt + 1);
            }
        }, 300);
    }

    private void applyPlaybackRate(int rate, int delayMs) {
        // Delayed attempts are skipped when no player exists, playback is not marked as started or
        // another rate (or a new playback) has replaced this one.
        new Handler(context.getMainLooper()).postDelayed(() -> {
            if ((player == null && hikvisionPlayer == null) || !isPlaybackStarted || !Integer.valueOf(rate).equals(currentPlaybackRate)) {
                return;
            }
            // A failed delayed attempt is only logged; later attempts in the same series still
            // run.
            if (!applyPlaybackRate(rate)) {
                Logger.d(TAG, "apply playback rate delayed failed", rate);
            }
        }, delayMs);
    }

    /**
     * Applies the rate now and again at 300, 800, 1200 and 1800 ms after scheduling. Each delayed
     * attempt runs only if the rate is still current.
     */
    private void applyPlaybackRateAfterPlaybackReady(int rate) {
        // Rate 1 is skipped entirely, so returning to normal speed relies on the single
        // applyPlaybackRate call made by setPlaybackRate.
        if (rate == 1) {
            return;
        }
        applyPlaybackRate(rate);
        applyPlaybackRate(rate, 300);
        applyPlaybackRate(rate, 800);
        applyPlaybackRate(rate, 1200);
        applyPlaybackRate(rate, 1800);
    }

    /**
     * Returns the input unchanged; values with no case in getPlaybackRate end up as 1x there.
     */
    private int getSupportedPlaybackRate(int rate) {
        return rate;
    }

    /**
     * Maps the JS rate to the SDK value: 2 and 4 map by name, 6 selects EZ_PLAYBACK_RATE_8, 8
     * selects EZ_PLAYBACK_RATE_16, and anything else selects 1x.
     */
    private EZConstants.EZPlaybackRate getPlaybackRate(int rate) {
        switch (rate) {
            case 2:
                return EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_2;
            case 4:
                return EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_4;
            case 6:
                return EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_8;
            case 8:
                return EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_16;
            default:
                return EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_1;
        }
    }

    /**
     * Cloud counterpart of getPlaybackRate with no case for 2, so 2 falls into the 1x default.
     */
    private EZConstants.EZCloudPlaybackRate getCloudPlaybackRate(int rate) {
        switch (rate) {
            case 4:
                return EZConstants.EZCloudPlaybackRate.EZ_CLOUD_PLAYBACK_RATE_4;
            case 6:
                return EZConstants.EZCloudPlaybackRate.EZ_CLOUD_PLAYBACK_RATE_8;
            case 8:
                return EZConstants.EZCloudPlaybackRate.EZ_CLOUD_PLAYBACK_RATE_16;
            default:
                return EZConstants.EZCloudPlaybackRate.EZ_CLOUD_PLAYBACK_RATE_1;
        }
    }

    /**
     * Runs the switch on the view's UI thread and resolves only after it has been applied.
     */
    @ReactMethod
    public void fullScreen(boolean fullScreen, Promise promise) {
        Logger.d(TAG, "fullScreen");
        Activity activity = context.getCurrentActivity();
        if (activity == null) {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
            return;
        }
        playerView.post(() -> {
            if (fullScreen) {
                enterFullScreen(activity);
            } else {
                exitFullScreen(activity);
            }
            promise.resolve(true);
        });
    }

    /**
     * Requires an EZOpenSDK player. Without one, the restart throws and the call is rejected,
     * after the level has already been sent to the SDK.
     */
    @ReactMethod
    public void shiftQuality(String deviceId, int cameraNo, int level, Promise promise) {
        Logger.d(TAG, "shiftQuality", deviceId, cameraNo, level);
        try {
            // Uses the SDK that was initialised and the EZOpenSDK player, then restarts real play
            // after the level change.
            EZOpenSDK sdk = isHikvisionSDK ? CloudOpenSDK.getEZOpenSDK() : EZOpenSDK.getInstance();
            sdk.setVideoLevel(deviceId, cameraNo, level);
            Logger.d(TAG, "restartRealPlay");
            player.stopRealPlay();
            player.startRealPlay();
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(E_SET_VIDEO_LEVEL_ERROR, "", e);
            Logger.e(TAG, e);
        }
    }

    /**
     * React passes index 0 for height and 1 for width, in the order of names. Each value is
     * converted from dp, and layout is applied only once both are positive: 200 dp at density 2.75
     * gives 550 px.
     */
    @ReactPropGroup(names = { "height", "width" }, customType = "Style")
    public void setStyle(EzvizView playerView, int index, Integer value) {
        if (index == 0) {
            height = (int) dpToPx(value);
        }

        if (index == 1) {
            width = (int) dpToPx(value);
        }

        if (width > 0 && height > 0) {
            Logger.d(TAG, "setLayoutParams", width, height);

            playerView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        }
    }

    /**
     * Returns false on every path. Playback codes update state first, and the rest are turned into
     * resize, error or generic message events for JS.
     */
    @Override
    public boolean handleMessage(Message message) {
        // These two codes mark playback as started only in playback mode, and they still fall
        // through to the generic message event below.
        if (isPlaybackMode && (message.what == 217 || message.what == 205)) {
            onPlaybackStarted();
        }

        // These codes clear the started flag and pending seek in playback mode, so later seek and
        // rate requests are queued again.
        if (isPlaybackMode && (message.what == 221 || message.what == 201)) {
            isPlaybackStarted = false;
            pendingPlaybackSeekTime = null;
        }

        // 开始实时播放成功
        if (message.what == 102) {
            if (playerView != null) {
                playerView.post(() -> {
                    playerView.hideProgress();
                });
            }
            openCurrentSound();
            return false;
        }
        // 预览拉流缓冲中
        if (message.what == 133 && playerView != null) {
            playerView.post(() -> {
                playerView.showProgress();
            });
            closeCurrentSound();
        }

        // Messages not returned above end as an "ezviz-player-message" event carrying the code,
        // including the playback codes handled at the top.
        WritableMap event = Arguments.createMap();

        // 解码成功，返回视频宽高
        if (message.what == 134) {
            // message.obj is "width:height", so "1920:1080" becomes width 1920 and height 1080.
            String[] resolution = ((String) message.obj).split(":");
            event.putInt("width", Integer.parseInt(resolution[0]));
            event.putInt("height", Integer.parseInt(resolution[1]));
            EventSender.emit(context, "ezviz-player-resize", event);
            return false;
        }

        // Code 103 counts as an error in any mode, and 206 only in playback mode; both emit
        // "ezviz-player-error".
        if (message.what == 103) {
            event.putInt("code", message.what);
            EventSender.emit(context, "ezviz-player-error", event);
            Logger.e(TAG, "The player is abnormal - " + message.what);
            return false;
        }

        if (isPlaybackMode && message.what == 206) {
            event.putInt("code", message.what);
            EventSender.emit(context, "ezviz-player-error", event);
            Logger.e(TAG, "The playback player is abnormal - " + message.what);
            return false;
        }

        event.putInt("code", message.what);

        EventSender.emit(context, "ezviz-player-message", event);
        // 预览状态
        Logger.d(TAG, "didReceivedMessage - " + message.what);

        return false;
    }

    /**
     * Forces portrait, removes the tap-to-exit listener and restores the surface size on the UI
     * thread before dropping the full-screen window flag.
     */
    private void exitFullScreen(Activity activity) {
        Logger.d(TAG, "exitFullScreen");

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        playerView.setOnClickListener(null);

        playerView.post(() -> {
            // A view styled wider than tall resets its surface layout. Otherwise JS is notified
            // and the surface is set to 240 by 360 dp.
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
     * Converts dp to pixels with the current display density: 60 dp at density 3 gives 180 px.
     */
    private float dpToPx(int dp) {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.getResources().getDisplayMetrics()
        );
    }

    /**
     * Sizes the surface from the styled aspect ratio and the full display size, which includes
     * system bars. Landscape is requested only for a view styled wider than tall.
     */
    private void enterFullScreen(Activity activity) {
        Logger.d(TAG, "enterFullScreen");

        if (width > height) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Example with a styled 1600x900 (scale 1.778) and a 1080x2340 display: the first guess is
        // 1080x607.5. Since 2340/1080 = 2.167 is at least 1.778, it becomes 1920x1080. That area
        // does not exceed the screen area, so 1920x1080 is kept.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // 获取完整的屏幕宽高，不排除虚拟按钮
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

        // 原始比例
        float scale = (float) width / height;

        // 以屏幕宽度为基准，竖屏将视频长度为基准
        float newWidth = displayMetrics.widthPixels;
        // When the screen is relatively wider than the video, this first guess is kept unless its
        // area exceeds the screen's.
        float newHeight = newWidth / scale;

        // 竖屏以视频宽度为基准
        if (((float) displayMetrics.heightPixels / displayMetrics.widthPixels) >= scale) {
            // The height takes the screen width as its base, ready for the landscape orientation
            // requested above.
            newHeight = displayMetrics.widthPixels;
            newWidth = newHeight * scale;
        }

        // 屏幕不能比视频小，否则会出现黑边
        if (newWidth * newHeight > displayMetrics.widthPixels * displayMetrics.heightPixels) {
            // If the area is still larger than the screen, the size is rescaled to fill the screen
            // height at the same ratio.
            newHeight = displayMetrics.heightPixels;
            newWidth = newHeight * scale;
        }

        playerView.setSurfaceViewLayout((int) newWidth, (int) newHeight);

        // A tap anywhere on the view exits full screen.
        playerView.setOnClickListener((v) -> {
            exitFullScreen(activity);
        });

        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * A recreated surface is handed back to the playback player, while live view simply restarts
     * real play.
     */
    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        Logger.d(TAG, "surfaceCreated");
        // In playback mode only the holder is reattached; surfaceDestroyed paused playback and did
        // not stop it.
        if (player != null && isPlaybackMode) {
            player.setSurfaceHold(holder);
        } else if (hikvisionPlayer != null && isPlaybackMode) {
            hikvisionPlayer.setSurfaceHolder(holder);
        } else {
            if (player != null && !isPlaybackMode) {
                player.startRealPlay();
            }
            if (hikvisionPlayer != null && !isPlaybackMode) {
                hikvisionPlayer.startRealPlay();
            }
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Playback is paused so it can resume on the next surface, and live view is stopped so that
     * surfaceCreated restarts it.
     */
    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        Logger.d(TAG, "surfaceDestroyed");
        if (player != null && isPlaybackMode) {
            player.pausePlayback();
        } else if (player != null) {
            player.stopRealPlay();
        }
        // The CloudOpenSDK player pauses through its inner EZPlayer, skipped when that is null.
        if (hikvisionPlayer != null && isPlaybackMode) {
            if (hikvisionPlayer.getEzPlayer() != null) {
                hikvisionPlayer.getEzPlayer().pausePlayback();
            }
        } else if (hikvisionPlayer != null) {
            hikvisionPlayer.stopRealPlay();
        }
    }

    /**
     * Replaces only null; an empty string is returned as it is.
     */
    private String fallback(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }
}
