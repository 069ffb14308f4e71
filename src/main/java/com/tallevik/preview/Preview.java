/*
 * Runs the React Native module "Preview", whose one method passes a file path and name to
 * PreviewUtil to open the file. It resolves true once open returns. Any exception is logged, and
 * the promise is rejected with code E_OPEN_FILE and an empty message. The shared argument is
 * accepted but not read.
 */
package com.tallevik.preview;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tallevik.logger.Logger;

public class Preview extends ReactContextBaseJavaModule {

  private static final String TAG = "preview";
  private static final String E_OPEN_FILE = "E_OPEN_FILE";

  /**
   * Static, so it holds the context of the most recently built instance.
   */
  private static ReactContext context;

  public Preview(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
  }

  @ReactMethod
  public void open(String path, String name, Boolean shared, final Promise promise){
    Logger.d(TAG,"path "+path);
    Logger.d(TAG,"name "+name);
    try {
      PreviewUtil previewUtil = new PreviewUtil();
      previewUtil.open(context, path, name);
      promise.resolve(true);
    } catch (Exception e){
      Logger.e(TAG, e);
      promise.reject(E_OPEN_FILE, "", e);
    }
  }

  @Override
  public String getName() {
    return "Preview";
  }

}
