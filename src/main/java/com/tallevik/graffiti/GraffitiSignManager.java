/*
 * A React Native view manager that exposes the drawing view as "GraffitiView", emits onDraw each
 * time a stroke ends, and saves or clears a view chosen by a string id. Setting the viewId prop
 * registers the view in a map. save and clear look views up by that id; save writes the view's
 * bitmap to the images folder and resolves with the file path.
 */
package com.tallevik.graffiti;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.tallevik.logger.Logger;
import com.tallevik.util.FileUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GraffitiSignManager extends SimpleViewManager<GraffitiImageView> {
  private static final String TAG = "graffiti";
  private final ReactApplicationContext context;
  /**
   * Maps each viewId prop to its view. Entries are only added, so a later view with the same id
   * replaces the earlier one.
   */
  private final Map<String, GraffitiImageView> views = new HashMap<>();
  private static final String E_GRAFFITI_SIGN_ERROR = "E_GRAFFITI_SIGN_ERROR";

  public GraffitiSignManager(ReactApplicationContext context) {
    this.context = context;
  }

  @NonNull
  @Override
  public String getName() {
    return "GraffitiView";
  }

  @NonNull
  @Override
  protected GraffitiImageView createViewInstance(@NonNull ThemedReactContext context) {
    Logger.d(TAG, "createViewInstance");

    GraffitiImageView view = new GraffitiImageView(context);

    // Emit onDraw to JS when a stroke ends (STATE_END)
    view.setGraffitiStateChangeListener(state -> {

      if (state == GraffitiImageView.STATE_END) {
        Logger.d(TAG,"graffiti end");
        // The event carries no data; JS only learns that a stroke has finished.
        WritableMap event = Arguments.createMap();
        context.getJSModule(RCTEventEmitter.class)
          .receiveEvent(view.getId(), "onDraw", event);
      }
    });

    return view;
  }

  @Nullable
  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    // Registers onDraw as a direct event, so JS receives it through a prop named onDraw.
    return MapBuilder
      .<String, Object>builder()
      .put("onDraw", MapBuilder.of("registrationName", "onDraw"))
      .build();
  }

  @ReactProp(name = "viewId")
  public void setViewId(GraffitiImageView view, String viewId) {
    // Every time the prop is set, the pen is reset to black and the view is registered under the
    // id.
    view.getPaint().setColor(Color.BLACK);
    views.put(viewId, view);
  }

  @ReactMethod
  public void save(String viewId, final Promise promise) {
    Logger.d(TAG,"save");

    GraffitiImageView view = views.get(viewId);
    // An id no view has registered rejects instead of saving.
    if (view == null) {
      promise.reject(E_GRAFFITI_SIGN_ERROR, "No GraffitiView has the viewId " + viewId);
      return;
    }
    // The no-argument save returns the current drawing as a bitmap.
    Bitmap bitmap = view.save();

    try {
      // Resolves with the path FileUtil returns for the image written at quality 100 into its
      // images folder.
      promise.resolve(FileUtil.saveImageToFile(context, bitmap, 100, FileUtil.FOLDER_IMAGES));
    } catch (IOException ex) {
      Logger.e(TAG, ex);
      promise.reject(E_GRAFFITI_SIGN_ERROR, ex.getMessage(), ex);
    }
  }

  @ReactMethod
  public void clear(String viewId) {
    Logger.d(TAG,"clear");

    // Both the lookup and the clear run on the UI queue thread, since clearing changes a view.
    this.context.runOnUiQueueThread(() -> {
      GraffitiImageView view = views.get(viewId);

      // An id that no view registered clears nothing.
      if (view != null) view.clear();
    });
  }
}
