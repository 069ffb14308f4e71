/*
 * Exposes the media helpers to JavaScript as the React Native module "Util". It covers
 * watermarking and resizing a stored image, saving a video thumbnail, reading EXIF data, resolving
 * folder paths, UUIDs, locale setup, native library loading and location-service checks. Image
 * results are written as JPEG through FileUtil.saveImageToFile, and the absolute path resolves the
 * promise; failures reject it. The context sits in a static field set by the constructor, so every
 * method depends on construction having happened first.
 */
package com.tallevik.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.tallevik.logger.Logger;
import com.tallevik.util.soloader.SoLoader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Util extends ReactContextBaseJavaModule {
  private static final String TAG = "util";

  /**
   * Static, so every instance shares the context from the latest constructor call.
   */
  private static ReactContext context = null;

  public Util(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
  }

  @ReactMethod
  public void watermark(ReadableMap info, final Promise promise) {
    Logger.d(TAG, "start watermark");

    String path = info.getString("path");
    Logger.d(TAG, "path: " + path);

    String url = Uri.parse(path).getPath();
    Logger.d(TAG, "url: " + url);

    BitmapFactory.Options options = new BitmapFactory.Options();
    Bitmap image = BitmapFactory.decodeFile(url, options);
    if (image == null) {
      promise.reject("FILEUTIL_MODULE_ERROR", "Failed to decode image: " + url);
      return;
    }

    if (info.hasKey("watermark")) {
      ReadableArray watermark = info.getArray("watermark");

      if (watermark != null && watermark.size() > 0) {
        String[] text =
            watermark.toArrayList().toArray(new String[watermark.size()]);
        Logger.d(TAG, "watermark: " + text.toString());

        Bitmap watermarked = FileUtil.attachWatermark(image, text);
        image.recycle();
        image = watermarked;
      }
    }

    int jpegQuality = 100;
    if (info.hasKey("quality")) {
      double quality = info.getDouble("quality");
      jpegQuality = (int) (quality * 100);
    }

    if (info.hasKey("size")) {
      double max = info.getDouble("size");
      Logger.d(TAG, "max: " + max);
      if (max > 0) {
        // The longer side is limited to max, the other keeps the aspect ratio
        double maxWidth = image.getWidth() > image.getHeight() ? max : max * image.getWidth() / image.getHeight();
        double maxHeight = image.getWidth() > image.getHeight() ? max * image.getHeight() / image.getWidth() : max;
        Bitmap resized = FileUtil.resize(image, maxWidth, maxHeight);
        image.recycle();
        image = resized;
      }
    }

    try {
      String result = FileUtil.saveImageToFile(context, image, jpegQuality);
      image.recycle();
      promise.resolve(result);
    } catch (IOException e) {
      Logger.e(TAG, e);
      promise.reject("FILEUTIL_MODULE_ERROR", e.getMessage(), e);
    }
  }

  @ReactMethod
  public void thumbnail(String uri, final Promise promise) {
    // The frame is saved at full JPEG quality in the Images folder.
    Bitmap image = FileUtil.thumbnail(uri);

    if (image == null) {
      promise.reject("Util", "Failed to generate thumbnail");
      return;
    }

    try {
      String result = FileUtil.saveImageToFile(context, image, 100);
      image.recycle();
      promise.resolve(result);
    } catch (IOException e) {
      Logger.e(TAG, e);
      promise.reject("FILEUTIL_MODULE_ERROR", e.getMessage(), e);
    }
  }

  /**
   * Runs synchronously, so JavaScript receives the string directly instead of a promise.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String uuid() {
    return UUID.randomUUID().toString();
  }

  @ReactMethod
  public void path(String directory, final Promise promise) {
    // Creates the subfolder if needed; a null directory resolves to the external files root.
    promise.resolve(FileUtil.externalPath(context, directory).getAbsolutePath());
  }

  @ReactMethod
  public void exif(String uri, final Promise promise) {
    try {
      HashMap<String, Object> exif = FileUtil.getExif(uri);
      promise.resolve(new MapUtil().toWritableMap(exif));
    } catch (IOException e) {
      Logger.e(TAG, e);
      promise.reject("FILEUTIL_MODULE_ERROR", e.getMessage(), e);
    }
  }

  @Override
  public String getName() {
    return "Util";
  }

  @ReactMethod
  public void setLocale(String lang, ReadableMap messages) {
    I18n.share().setLocale(lang, messages);
  }

  @ReactMethod
  public void loadLibrary(String path, ReadableArray soList, final Promise promise) {
    try {
      // soList is converted to a plain list for SoLoader. Success resolves true, and any exception
      // rejects.
      new SoLoader().load(context, path, soList.toArrayList());
      promise.resolve(true);
    } catch (Exception e) {
      Logger.e(TAG, e);
      promise.reject("FILEUTIL_MODULE_ERROR", e.getMessage(), e);
    }
  }

  @ReactMethod
  public void checkLocationService(final Promise promise) {
    Map<String, Boolean> result = new PermissionUtil().checkLocationService(context);
    WritableMap map = Arguments.createMap();
    // result.get returns a Boolean that is unboxed here, so PermissionUtil's map must contain both
    // keys.
    map.putBoolean("gps", result.get("gps"));
    map.putBoolean("network", result.get("network"));
    promise.resolve(map);
  }

  @ReactMethod
  public void openLocationServiceSetting() {
    new PermissionUtil().openLocationServiceSetting(context);
  }
}
