/*
 * Exposes a React Native module named Preview whose open method hands a file path, extension and
 * autoSave flag to PreviewUtil together with the stored context. It resolves the JS promise with
 * true when that call returns and rejects with E_OPEN_FILE when it throws.
 */
package cn.raltalin.light.preview;

import com.tallevik.logger.Logger;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class Preview extends ReactContextBaseJavaModule {
  private static final String E_OPEN_FILE = "E_OPEN_FILE";
  private static final String TAG = "preview";
  private static ReactContext context;

  public Preview(ReactApplicationContext context) {
    super(context);
    // The context is stored in a static field, so each newly constructed module replaces the
    // context that open later passes on.
    Preview.context = context;
  }

  @Override
  public String getName() {
    return "Preview";
  }

  @ReactMethod
  public void open(String filePath, String fileExt, Boolean autoSave, Promise promise) {
    Logger.d(TAG, "path " + filePath);
    Logger.d(TAG, "name " + fileExt);
    Logger.d(TAG, "share " + autoSave);

    try {
      new PreviewUtil().open(context, filePath, fileExt, autoSave);
      promise.resolve(true);
    } catch(Exception e) {
      Logger.e(TAG, e);

      // The message is empty; the cause is carried only by the wrapped exception.
      promise.reject(E_OPEN_FILE, "", e);
    }
  }
}
