/*
 * A React Native bridge module that opens the drawing activity on an image path and settles a JS
 * promise with that activity's result. open keeps the promise in a shared field and starts the
 * activity with request code GRAFFITI_REQUEST_REQ. onActivityResult is registered in the
 * constructor; it later reads the returned extras and resolves or rejects that stored promise.
 * Only one pending promise is held, so a second open before a result arrives overwrites the first.
 */
package com.tallevik.graffiti;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.tallevik.logger.Logger;
import com.tallevik.util.Constant;

import java.io.IOException;

public class Graffiti extends ReactContextBaseJavaModule implements ActivityEventListener {
  private static final String TAG = "graffiti";
  /**
   * Promise of the latest open call, kept until onActivityResult settles it.
   */
  private Promise mPromise;
  private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";

  public Graffiti(ReactApplicationContext context) {
    super(context);
    context.addActivityEventListener(this);
  }

  @ReactMethod
  public void open(String path, Promise promise) {
    Logger.d(TAG, "open " + path);
    Activity activity = getCurrentActivity();

    if (activity == null) {
      promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
    } else {
      // Stored before starting the activity, because the result only arrives later through
      // onActivityResult.
      mPromise = promise;

      Intent intent = new Intent(activity, cn.raltalin.light.graffiti.GraffitiActivity.class);

      intent.putExtra("path", path);

      // The request code is what onActivityResult matches to recognise this call's result.
      activity.startActivityForResult(intent, Constant.GRAFFITI_REQUEST_REQ);
    }
  }

  @Override
  public String getName() {
    return "Graffiti";
  }

  @Override
  public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
    // This listener receives results for every activity the app starts, so only
    // GRAFFITI_REQUEST_REQ is handled.
    if (requestCode == Constant.GRAFFITI_REQUEST_REQ) {
      WritableMap params = Arguments.createMap();

      // The success extras come from GraffitiActivity's save button; a missing width or height
      // reads as 0.
      if (resultCode == Activity.RESULT_OK) {
        params.putString("type", data.getStringExtra("type"));
        params.putString("path", data.getStringExtra("path"));
        params.putInt("width", data.getIntExtra("width", 0));
        params.putInt("height", data.getIntExtra("height", 0));

        mPromise.resolve(params);
      } else {
        // A cancel that carries an exception rejects. A cancel without one, such as the back
        // button, resolves with an empty map.
        if (data != null && data.hasExtra("exception")) {
          // The activity only puts IOException instances here, including FileNotFoundException, so
          // this cast holds for its results.
          IOException e = (IOException) data.getSerializableExtra("exception");
          Logger.e(TAG, e);
          mPromise.reject("FILEUTIL_MODULE_ERROR", e.getMessage(), e);
        } else {
          mPromise.resolve(params);
        }
      }
    }
  }

  @Override
  public void onNewIntent(final Intent intent) {

  }
}
