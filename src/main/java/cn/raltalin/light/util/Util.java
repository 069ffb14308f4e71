/*
 * Exposes to JavaScript, through a React Native bridge module named Util, a set of device helpers:
 * image watermarking, resizing, thumbnails and EXIF reading backed by FileUtil, plus locale,
 * native library loading, location service checks, cookies, time zone, NFC and privacy consent.
 * Most methods read the static context captured by the constructor, so it is shared by all
 * instances and the last constructed module wins. The image methods follow one pattern: decode or
 * obtain a bitmap, transform it, save it through FileUtil.saveImageToFile, recycle the source
 * bitmap and resolve the promise with the saved path. They reject with the error's message when an
 * IOException occurs.
 */
package cn.raltalin.light.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.tallevik.logger.Logger;
import com.tallevik.util.I18n;
import com.tallevik.util.MapUtil;
import com.tallevik.util.MemoryCache;
import com.tallevik.util.PermissionUtil;
import com.tallevik.util.soloader.SoLoader;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

@ReactModule(name = Util.NAME)
public class Util extends ReactContextBaseJavaModule {
    public static final String NAME = "Util";
    private static final String TAG = "util";
    /**
     * Static, so one context is shared by every Util instance and replaced each time the
     * constructor runs.
     */
    private static ReactContext context;
    /**
     * Null until the first readNfc call, which replaces it with a new helper each time.
     */
    public NFCReaderHelper nfcReaderHelper;

    public Util(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);

        Util.context = reactContext;
    }

    @Override
    @NonNull
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void watermark(ReadableMap info, Promise promise) {
        Logger.d(TAG, "start watermark");
        String path = info.getString("path");
        Logger.d(TAG, "path: " + path);
        String url = Uri.parse(path).getPath();
        Logger.d(TAG, "url: " + url);
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap source = BitmapFactory.decodeFile(url, options);
        if (source == null) {
            promise.reject("FILEUTIL_MODULE_ERROR", "Failed to decode image: " + url);
            return;
        }
        if (info.hasKey("watermark")) {
            ReadableArray watermark = info.getArray("watermark");
            if (watermark != null && watermark.size() > 0) {
                // toArray throws ArrayStoreException if any element of the JavaScript array is not
                // a string.
                String[] strings = watermark.toArrayList().toArray(new String[watermark.size()]);
                Logger.d(TAG, "watermark: " + strings.toString());
                Bitmap bitmap = FileUtil.attachWatermark(source, strings);
                source.recycle();
                source = bitmap;
            }
        }
        if (info.hasKey("size")) {
            double max = info.getDouble("size");
            Logger.d(TAG, "max: " + max);
            if (max > 0) {
                // The same value is passed as both the width and the height limit.
                Bitmap bitmap = FileUtil.resize(source, max, max);
                // resize hands source back itself when it leaves a long image unscaled.
                if (bitmap != source) source.recycle();
                source = bitmap;
            }
        }
        try {
            int quality = 100;
            if (info.hasKey("quality")) {
                // This scales the 0..1 fraction to a percentage and truncates it, so 0.85 gives 85
                // and 0.999 gives 99. Without the key the image is saved at 100.
                quality = (int)(info.getDouble("quality") * 100);
            }
            String filePath = FileUtil.saveImageToFile(context, source, quality);
            source.recycle();
            promise.resolve(filePath);
        } catch (IOException e) {
            Logger.e(TAG, e);
            promise.reject("FILEUTIL_MODULE_ERROR", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void thumbnail(String url, Promise promise) {
        Bitmap source = FileUtil.thumbnail(url);
        if (source == null) {
            promise.reject(Util.NAME, "Failed to generate thumbnail");
            return;
        }
        try {
            String filePath = FileUtil.saveImageToFile(context, source, 100);
            source.recycle();
            promise.resolve(filePath);
        } catch (IOException e) {
            Logger.e(TAG, e);
            promise.reject("FILEUTIL_MODULE_ERROR", e.getMessage(), e);
        }
    }

    /**
     * This runs synchronously on the bridge thread and returns the random UUID string straight to
     * the JavaScript caller rather than through a promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String uuid() {
        return UUID.randomUUID().toString();
    }

    @ReactMethod
    public void path(String url, Promise promise) {
        File file = FileUtil.externalPath(context, url);
        promise.resolve(file.getAbsolutePath());
    }

    @ReactMethod
    public void exif(String url, Promise promise) {
        try {
            HashMap<String, Object> exif = FileUtil.getExif(url);
            // MapUtil converts the HashMap into a WritableMap so it can cross the bridge.
            promise.resolve(new MapUtil().toWritableMap(exif));
        } catch (IOException e) {
            Logger.e(TAG, e);
            promise.reject("FILEUTIL_MODULE_ERROR", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void setLocale(String locale, ReadableMap messages) {
        I18n.share().setLocale(locale, messages);
    }

    @ReactMethod
    public void loadLibrary(String path, ReadableArray libs, Promise promise) {
        try {
            SoLoader soLoader = new SoLoader();
            soLoader.load(context, path, libs.toArrayList());
            promise.resolve(true);
        } catch (Exception e) {
            Logger.e(TAG, e);
            promise.reject("FILEUTIL_MODULE_ERROR", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void checkLocationService(Promise promise) {
        Map<String, Boolean> res = new PermissionUtil().checkLocationService(context);
        WritableMap map = Arguments.createMap();
        // res.get returns a Boolean that is unboxed here, so a missing gps or network key throws
        // NullPointerException.
        map.putBoolean("gps", res.get("gps"));
        map.putBoolean("network", res.get("network"));
        promise.resolve(map);
    }
    
    @ReactMethod
    public void openLocationServiceSetting() {
        new PermissionUtil().openLocationServiceSetting(context);
    }

    @ReactMethod
    public void agreePrivacy(String prefrence) {
        context.getSharedPreferences(prefrence, Context.MODE_PRIVATE).edit().putBoolean("isAgreePrivacy", true).apply();

        // Without a current activity the flag is still saved, but initThirdSDk is not called.
        Activity activity = context.getCurrentActivity();
        //利用反射 调用MainApplication中的方法
        if (activity != null)
            try {
                ReactApplication application = (ReactApplication) activity.getApplication();
                // This looks up MainApplication in the app's package and calls its public
                // no-argument initThirdSDk on the application instance; getMethod finds only
                // public methods. Reflection failures are logged and swallowed, so JavaScript
                // never sees an error.
                Class<?> clazz = Class.forName(activity.getPackageName() + ".MainApplication");
                Method method = clazz.getMethod("initThirdSDk");
                if (method != null) {
                    method.setAccessible(true);
                    method.invoke(application);
                }
            } catch (ClassNotFoundException e) {
                Logger.e(TAG, "fail to  initThirdSDk ClassNotFoundException", e);
            } catch (IllegalAccessException e) {
                Logger.e(TAG, "fail to  initThirdSDk IllegalAccessException", e);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "fail to  initThirdSDk IllegalArgumentException", e);
            } catch (InvocationTargetException e) {
                Logger.e(TAG, "fail to  initThirdSDk InvocationTargetException", e);
            } catch (NoSuchMethodException e) {
                Logger.e(TAG, "fail to  initThirdSDk, NoSuchMethodException", e);
            }
    } 

    @ReactMethod 
    public void exitApp () {
        // This ends the app's own process at once, so nothing after this call runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @ReactMethod 
    public void saveCookie (String cookie, String url) {
        CookieUtil.Companion.getInstance().save(context, cookie, url);
    }

    @ReactMethod 
    public void loadCookie (String url) {
        // The result of load is not passed back to JavaScript.
        CookieUtil.Companion.getInstance().load(context, url);
    }

    @ReactMethod
    public void resize(ReadableMap info, Promise promise) {
        String path = info.getString("path");
        Logger.d(TAG, "path: " + path);
        double width = info.getDouble("width");
        Logger.d(TAG, "width: " + width);
        double height = info.getDouble("height");
        Logger.d(TAG, "height: " + height);
        String url = Uri.parse(path).getPath();
        Logger.d(TAG, "url: " + url);
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            HashMap<String, Object> exif = FileUtil.getExif(url);
            int orientation = 0;
            Object val = exif.get("orientation");
            if (val instanceof Number) {
                orientation = ((Number) exif.get("orientation")).intValue();
            }
            Bitmap origin = BitmapFactory.decodeFile(url, options);
            // A failed decode is turned into an IOException so it rejects through the same catch
            // as EXIF and save errors.
            if (origin == null) throw new IOException("Failed to decode image: " + url);
            Bitmap res = FileUtil.resize(origin, width, height, orientation);
            String filePath = FileUtil.saveImageToFile(context, res, 100);
            // Only the decoded original is recycled here, after the resized copy has been saved.
            origin.recycle();
            promise.resolve(filePath);
        } catch (IOException e) {
            Logger.e(TAG, e);
            promise.reject("FILEUTIL_MODULE_ERROR", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void saveToAlbum(String url, Promise promise) {
        try {
            // The promise resolves with an empty string on success; any exception rejects it.
            FileUtil.saveOriginalImage(context, url, 105);
            promise.resolve("");
        } catch (Exception e) {
            Logger.e(TAG, e);
            promise.reject("FILEUTIL_MODULE_ERROR", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void getTimezone(Promise promise) {
        try {
            // This resolves a zone ID such as "Europe/Berlin". A failure resolves an empty string
            // rather than rejecting.
            promise.resolve(TimeZone.getDefault().getID());
        } catch (Exception e) {
            Logger.e(TAG, e);
            promise.resolve("");
        }
    }

    //清理内存缓存
    public void cleanMemoryCache() {
        // It has no ReactMethod annotation, so only Java code can call it, not JavaScript.
        MemoryCache.clearAll(context);
    }

    @ReactMethod
    public void readNfc(Promise promise) {
        // This throws NullPointerException when no activity is in the foreground, before any
        // helper is built or the promise is settled.
        Objects.requireNonNull(context.getCurrentActivity());
        Activity activity = context.getCurrentActivity();
        nfcReaderHelper = new NFCReaderHelper(activity);
        // When the helper reports NFC unavailable, the promise rejects and init is not called.
        // Otherwise init runs and the promise resolves true.
        if (!nfcReaderHelper.isAvailable()) {
            promise.reject("NFC_NOT_SUPPORTED", "nfc not supported");
        }else {
            nfcReaderHelper.init();
            promise.resolve(true);
        }
    }
}
