/*
 * Manages the single native RecordingView that React Native screens show. It also exposes promise
 * methods to stop recording and to start or stop audio playback. One view object is made on first
 * use and handed out again on later createViewInstance calls after it is detached from its old
 * parent. The storeId and formId props reach the view as strings, never null. onListPress and
 * onPermissionError are registered as direct events. RecordingPackage registers this same object
 * as a native module, so stop acts on the view this manager created. The PlayerUtil is also
 * created once and reused by both play methods.
 */
package com.tallevik.record;

import android.view.ViewGroup;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.tallevik.logger.Logger;

import cn.raltalin.light.record.PlayerUtil;
import cn.raltalin.light.record.RecordingView;

import java.util.Map;

public class RecordingManager extends SimpleViewManager<RecordingView> {

  private static final String TAG = "recording";

  private static final String E_AUDIO_PLAY_ERROR = "E_AUDIO_PLAY_ERROR";

  private final ReactApplicationContext context;

  private RecordingView recordingView;

  private PlayerUtil player;

  public RecordingManager(ReactApplicationContext reactContext) {
    this.context = reactContext;
  }

  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    // Each event is exposed to JavaScript under a prop of the same name.
    return MapBuilder.<String, Object>builder()
      .put("onListPress", MapBuilder.of("registrationName", "onListPress"))
      .put("onPermissionError", MapBuilder.of("registrationName", "onPermissionError"))
      .build();
  }


  @Override
  protected RecordingView createViewInstance(ThemedReactContext reactContext) {
    Logger.d(TAG,"createViewInstance");
    if(this.recordingView == null){
      this.recordingView = new RecordingView(reactContext);
    }else{
      // An Android view can have only one parent, and adding one that still has a parent throws,
      // so the reused view is detached first.
      ViewGroup parent = (ViewGroup) this.recordingView.getParent();
      if(parent != null){
        parent.removeView(this.recordingView);
      }
    }
    return this.recordingView;
  }

  @ReactProp(name = "storeId")
  public void setStoreId(RecordingView recordingView, String id) {
    // A null id, such as when the prop is removed, becomes an empty string before it reaches the
    // view.
    if (id == null) { id = ""; }
    recordingView.setStoreId(id);
  }

  @ReactProp(name = "formId")
  public void setFormId(RecordingView recordingView, String id) {
    if (id == null) { id = ""; }
    recordingView.setFormId(id);
  }

  @ReactMethod
  public void stop(final Promise promise){
    Logger.d(TAG,"stop");
    // Resolves false when no view has been created yet.
    if(this.recordingView == null){
      promise.resolve(false);
      return;
    }
    this.recordingView.stop();
    promise.resolve(true);
  }

  @ReactMethod
  public void startPlay(String path, final Promise promise){
    Logger.d(TAG, "startPlay");
    // Created on the first play and reused, so stopPlay stops the same player.
    if(null == this.player){
      this.player = new PlayerUtil();
    }
    try {
      this.player.play(this.context,path);
      promise.resolve(true);
    } catch (Exception e) {
      Logger.e(TAG, e);
      promise.reject(E_AUDIO_PLAY_ERROR, e.getMessage(), e);
    }
  }

  @ReactMethod
  public void stopPlay(final Promise promise){
    Logger.d(TAG, "stopPlay");
    // Resolves false if startPlay was never called.
    if(this.player == null){
      promise.resolve(false);
      return;
    }
    try {
      this.player.stop();
      promise.resolve(true);
    } catch (Exception e) {
      Logger.e(TAG, e);
      promise.reject(E_AUDIO_PLAY_ERROR, e.getMessage(), e);
    }
  }

  @Override
  public String getName() {
    return "RecordingView";
  }

}
