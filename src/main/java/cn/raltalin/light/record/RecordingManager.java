/*
 * Acts as the React Native view manager for RecordingView and, through its @ReactMethod methods,
 * as a module that stops recording, plays audio and reads audio info. It keeps a single
 * RecordingView. createViewInstance builds it on the first request, and later requests detach the
 * same object and return it, so stop always acts on that one view. A PlayerUtil is created on the
 * first startPlay and reused by stopPlay. Methods resolve true on success and false when there is
 * nothing to act on, or reject with an error code and the exception's message.
 */
package cn.raltalin.light.record;

import android.view.ViewGroup;

import com.tallevik.logger.Logger;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import kotlin.Triple;

public class RecordingManager extends SimpleViewManager<RecordingView> {
    private final ReactApplicationContext context;
    private static final String TAG = "recording";
    private static final String E_AUDIO_PLAY_ERROR = "E_AUDIO_PLAY_ERROR";
    /**
     * The single shared view; it stays null until createViewInstance first runs.
     */
    private RecordingView recordingView;

    private PlayerUtil player;

    public RecordingManager(ReactApplicationContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "RecordingView";
    }

    /**
     * Each direct event is delivered to the JS prop of the same name; for example, an onFileSaved
     * event reaches the component's onFileSaved handler.
     */
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.<String, Object>builder()
                .put("onListPress", MapBuilder.of("registrationName", "onListPress"))
                .put("onPermissionError", MapBuilder.of("registrationName", "onPermissionError"))
                .put("onFileSaved", MapBuilder.of("registrationName", "onFileSaved"))
                .build();
    }

    @Override
    protected RecordingView createViewInstance(ThemedReactContext themedReactContext) {
        Logger.d(TAG, "createViewInstance");
        if (recordingView == null) {
            recordingView = new RecordingView(themedReactContext);
        } else {
            // if view is attached - detach it first
            ViewGroup parent = (ViewGroup)recordingView.getParent();
            if (parent != null) {
                parent.removeView(recordingView);
            }
        }
        return recordingView;
    }

    @ReactProp(name = "storeId")
    public void setStoreId(RecordingView view, String storeId) {
        // React Native passes null when JS removes the prop, so the view always receives a string,
        // possibly an empty one.
        if (storeId == null) {
            storeId = "";
        }
        view.setStoreId(storeId);
    }

    @ReactProp(name = "formId")
    public void setFormId(RecordingView view, String formId) {
        // Same null-to-empty mapping as storeId.
        if (formId == null) {
            formId = "";
        }
        view.setFormId(formId);
    }

    @ReactMethod
    public void stop(Promise promise) {
        Logger.d(TAG, "stop");
        // Resolves false if no view has been created yet.
        if (recordingView == null) {
            promise.resolve(false);
            return;
        }
        recordingView.stop();
        promise.resolve(true);
    }

    @ReactMethod
    public void startPlay(String path, Promise promise) {
        Logger.d(TAG, "startPlay");
        // Created lazily on the first play and kept, so stopPlay can reach the same player.
        if (player == null) {
            player = new PlayerUtil();
        }
        try {
            player.play(context, path);
            promise.resolve(true);
        } catch (Exception e) {
            Logger.e(TAG, e);
            // Unlike the other modules, which send an empty message, this rejection passes the
            // exception's message through to JS.
            promise.reject(E_AUDIO_PLAY_ERROR, e.getMessage(), e);
        }
    }

    @ReactMethod
    public void stopPlay(Promise promise) {
        Logger.d(TAG, "stopPlay");
        // If playback was never started there is nothing to stop, so this resolves false.
        if (player == null) {
            promise.resolve(false);
            return;
        }
        try {
            player.stop();
            promise.resolve(true);
        } catch (Exception e) {
            Logger.e(TAG, e);
            promise.reject(E_AUDIO_PLAY_ERROR, e.getMessage(), e);
        }
    }

    @ReactMethod
    public void getAudioInfo(String filePath, Promise promise) {
        Logger.d(TAG, "getAudioInfo " + filePath);
        try {
            // The Triple is read in order as duration, startTime and endTime. Any exception from
            // RecordingUtil rejects with E_AUDIO_INFO instead of reaching the bridge.
            Triple<Double, Double, Double> result = RecordingUtil.Companion.getAudioInfo(filePath);
            WritableMap map = Arguments.createMap();
            map.putDouble("duration", result.getFirst());
            map.putDouble("startTime", result.getSecond());
            map.putDouble("endTime", result.getThird());
            promise.resolve(map);
        } catch (Exception e) {
            Logger.e(TAG, e);
            promise.reject("E_AUDIO_INFO", e.getMessage(), e);
        }
    }
}
