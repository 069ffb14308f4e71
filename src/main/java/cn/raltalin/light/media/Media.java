/*
 * Bridges camera capture, gallery picking, file picking and image cropping to React Native, and
 * reports most outcomes as "media-select-error" and "media-select-end" events rather than through
 * promises. show and crop launch an activity and leave their options and intermediate values in
 * instance fields. onActivityResult reads those fields when the activity returns and routes by
 * request code. Image capture with cropping, and every pick, chain into the crop activity, whose
 * result is merged into the map the earlier step stored. Each call overwrites these fields, so
 * only one media flow can be in progress at a time.
 */
package cn.raltalin.light.media;

import android.app.Activity;
import android.content.Intent;

import cn.raltalin.light.util.FileUtil;
import cn.raltalin.light.util.event.EventSender;
import com.tallevik.logger.Logger;
import com.tallevik.media.CroppingUtil;
import com.tallevik.media.LocationUtil;
import com.tallevik.util.Callback;
import com.tallevik.util.Constant;
import com.yalantis.ucrop.UCrop;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Objects;

public class Media extends ReactContextBaseJavaModule implements ActivityEventListener {
  private static final String TAG = "media";
  /**
   * Static and reassigned by every constructor, so all instances use the latest context for
   * launching activities and emitting events.
   */
  private static ReactContext context;

  /**
   * Options of the latest show or crop call; onActivityResult reads flags such as saveAsset and
   * cropping from here.
   */
  private ReadableMap params;

  /**
   * Result maps of the current flow; the crop branch copies its first map, so capture, pick and
   * crop must leave at least one entry here.
   */
  private WritableArray result = Arguments.createArray();
  /**
   * Filled by getCity when an image capture asks for location, then handed to getImageResult once
   * the camera returns.
   */
  private HashMap locations = new HashMap();
  /**
   * Output location chosen by captureImage in show, read back by the image-capture branch of
   * onActivityResult.
   */
  private String path;
  /**
   * Action of the latest show; crop leaves it unchanged, and the crop branch saves the file only
   * when it is "capture".
   */
  private String action;

  public Media(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
    // Without this registration onActivityResult would never receive the camera, picker or cropper
    // results.
    context.addActivityEventListener(this);
  }

  @Override
  public String getName() {
    return "Media";
  }

  @ReactMethod
  public void getLocalInfo (ReadableMap input, final Promise promise) {
    String mapType = input.getString("map");

    // getCity fills `info` (city, address, lat, long) and hands the callback only a text. Resolves
    // with city and address; a lookup that found nothing rejects with INVALID_TYPE.
    final HashMap info = new HashMap();
    new LocationUtil().getCity(context, mapType, info, new Callback() {
      @Override
      public void handler(Object e) {
        if (info.containsKey("city")) {
          WritableMap result = Arguments.createMap();
          String city = (String) info.get("city");
          String address = (String) info.get("address");
          result.putString("city", city);
          result.putString("address", address);
          promise.resolve(result);
        }else{
          promise.reject("INVALID_TYPE", "No location found: " + e);
        }
      }
    });
  }

  @ReactMethod
  public void show(ReadableMap options) {
    Logger.d(TAG, "show media", options);

    // Fresh containers on each call, so maps or locations from an earlier flow never reach this
    // one's results.
    result = Arguments.createArray();
    locations = new HashMap();

    // Stored before any activity is launched, because the result handler needs these options and
    // returns early while they are null.
    this.params = options;

    try {
      String action = options.getString("action");
      String type = options.getString("type");
      String cameraType = options.getString("cameraType");
      String map = options.getString("map");
      // A missing location key counts as false.
      boolean location = options.hasKey("location") && options.getBoolean("location");

      this.action = action;

      // The action checks are independent; an unknown action or type launches nothing and emits no
      // event.
      if ("capture".equals(action)) {

        if ("image".equals(type)) {
          if (location) {
            // No callback is given because locations is only read later, when the camera result
            // comes back.
            new LocationUtil().getCity(context, map, locations, null);
          }
          this.path = new CaptureUtil().captureImage(context, cameraType);
        }

        if ("video".equals(type)) {
          new CaptureUtil().captureVideo(context, options);
        }
      }

      if ("pick".equals(action)) {
        PickerUtil pickerUtil = new PickerUtil();

        pickerUtil.pick(context, options);
      }

      if ("file".equals(action)) {
        FilePickerUtil filePickerUtil = new FilePickerUtil();

        filePickerUtil.show(context);
      }
    } catch (Exception e) {
      Logger.e(TAG, e);
      WritableMap payload = Arguments.createMap();
      payload.putString("type", "media-exception");
      if ("video".equals(options.getString("type"))) {
        payload.putString("code", "MEDIA_RECORD_FAILED");
        payload.putString("mediaType", "video");
        payload.putString("action", options.getString("action"));
        payload.putString("stage", "open");
        payload.putString("message", e.getMessage());
      }
      EventSender.emit(context, "media-select-error", payload);
      EventSender.emit(context, "media-select-end", Arguments.createMap());
    }
  }

  @ReactMethod
  public void crop(ReadableMap options, Promise promise) {
    Logger.d(TAG, "crop", options);

    this.params = options;
    // The crop's result is the cropped path alone, with no fields left by an earlier show.
    result = Arguments.createArray();
    // The single empty map is what the crop branch copies before adding path, width and height.
    result.pushMap(Arguments.createMap());
    String path = options.getString("path");
    CroppingUtil croppingUtil = new CroppingUtil();

    // A missing path throws NullPointerException here, before the cropper opens and before the
    // promise is settled.
    Objects.requireNonNull(path);
    croppingUtil.crop(context, path, options);
    // Resolves as soon as the cropper is launched; the cropped file itself is reported later
    // through events.
    promise.resolve(null);
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    Logger.d(TAG, "onActivityResult");

    // Nothing has been requested through show or crop yet, so there are no options to interpret
    // the result with.
    if (params == null) {
      return;
    }

    if (resultCode == Activity.RESULT_CANCELED) {
      // Only capture, pick, crop and file requests report the cancellation
      boolean needError = requestCode == Constant.MEDIA_REQUEST_CAPTURE_IMAGE
          || requestCode == Constant.MEDIA_REQUEST_CAPTURE_VIDEO
          || requestCode == Constant.MEDIA_REQUEST_PICK
          || requestCode == Constant.MEDIA_REQUEST_CROP
          || requestCode == 111;

      if (!needError) {
        return;
      }

      // An error event is sent only when the returning intent carries an exception extra; its
      // detail fields are filled only for video capture.
      if (data != null && data.hasExtra("exception")) {
        WritableMap payload = Arguments.createMap();
        payload.putString("type", "media-exception");
        if (requestCode == Constant.MEDIA_REQUEST_CAPTURE_VIDEO) {
          payload.putString("code", "MEDIA_RECORD_FAILED");
          payload.putString("mediaType", "video");
          payload.putString("action", "capture");
          payload.putString("stage", data.getStringExtra("mediaErrorStage"));
          payload.putString("message", String.valueOf(data.getExtras().get("exception")));
        }
        EventSender.emit(context, "media-select-error", payload);
      }

      // Every cancelled request in the list ends with an empty end event, whether or not an error
      // event came before it.
      EventSender.emit(context, "media-select-end", Arguments.createMap());
      return;
    }

    // saveAsset defaults to false. When it is set, capture results are saved, and crop results are
    // saved only when the last show was a capture.
    boolean isStorePermanent = params.hasKey("saveAsset") && params.getBoolean("saveAsset");

    // Image capture
    if (requestCode == Constant.MEDIA_REQUEST_CAPTURE_IMAGE) {
      CaptureUtil captureUtil = new CaptureUtil();
      boolean isCrop = params.hasKey("cropping") && params.getBoolean("cropping");

      // Uses the locations and path left by show; an empty array means no image came back.
      this.result = captureUtil.getImageResult(context, locations, params, path);

      // With cropping on, the first image goes to the cropper and the method returns without
      // events; the crop branch reports the final result.
      if (isCrop && params.getBoolean("cropping") && this.result.size() > 0) {
        String path = result.getMap(0).getString("path");
        CroppingUtil croppingUtil = new CroppingUtil();

        Objects.requireNonNull(path);
        croppingUtil.crop(context, path, params);

        return;
      }

      Logger.d(TAG, "onActivityResult-takePhoto", this.result);
      if (result.size() != 0) {
        if (isStorePermanent) {
          String path = result.getMap(0).getString("path");

          FileUtil.saveOriginalImage(context, path, 105);
        }

        WritableMap payload = Arguments.createMap();
        // Only the first map is reported, even if getImageResult returned more.
        payload.putMap("result", new com.tallevik.util.MapUtil().copy(result.getMap(0)));
        EventSender.emit(context, "media-select-end", payload);
      }
      // When no image came back, this empty end event is the only one emitted.
      EventSender.emit(context, "media-select-end", Arguments.createMap());
    }

    // Video capture
    if (requestCode == Constant.MEDIA_REQUEST_CAPTURE_VIDEO) {
      try {
        CaptureUtil captureUtil = new CaptureUtil();

        result = captureUtil.getVideoResult(context, data);

        // An empty result is turned into an exception so the catch reports it as
        // MEDIA_VIDEO_INVALID at the validate stage.
        if (result.size() == 0) {
          throw new IllegalStateException("Missing video result");
        }

        if (isStorePermanent) {
          String path = result.getMap(0).getString("path");

          FileUtil.saveOriginalImage(context, path, 106);
        }

        WritableMap payload = Arguments.createMap();
        payload.putMap("result", new com.tallevik.util.MapUtil().copy(this.result.getMap(0)));

        EventSender.emit(context,"media-select-end", payload);
      } catch (Exception e) {
        Logger.e(TAG, e);
        WritableMap payload = Arguments.createMap();
        payload.putString("type", "media-exception");
        payload.putString("code", "MEDIA_VIDEO_INVALID");
        payload.putString("mediaType", "video");
        payload.putString("action", "capture");
        payload.putString("stage", "validate");
        payload.putString("message", e.getMessage());

        EventSender.emit(context, "media-select-error", payload);
      } finally {
        // Runs on success and failure alike, so the empty end event always follows the result or
        // error event.
        EventSender.emit(context,"media-select-end", Arguments.createMap());
      }

      return;
    }

    // Pick
    if (requestCode == Constant.MEDIA_REQUEST_PICK) {
      PickerUtil pickerUtil = new PickerUtil();

      // The picker's result is stored and its first item always goes to the cropper; no event is
      // sent until the crop returns.
      pickerUtil.getResult(context, data, params, res -> {
        this.result = (WritableArray) res;

        String path = result.getMap(0).getString("path");
        CroppingUtil croppingUtil = new CroppingUtil();

        Objects.requireNonNull(path);
        croppingUtil.crop(context, path, params);
      });
    }

    // Crop
    if (requestCode == Constant.MEDIA_REQUEST_CROP) {
      CroppingUtil croppingUtil = new CroppingUtil();
      String path = croppingUtil.getResult(resultCode, data);

      // No cropped file: the flow ends with just an empty end event and no error event.
      if (path == null) {
        Logger.d(TAG, "onActivityResult-crop");

        EventSender.emit(context, "media-select-end", Arguments.createMap());
        return;
      }

      // Picked images are not saved here. action still holds the value from the last show even
      // when this crop was started by crop().
      if ("capture".equals(action) && isStorePermanent) {
        FileUtil.saveOriginalImage(context, path, 108);
      }

      // Needs a non-empty `result` from the capture or pick that led here; "path", "width" and
      // "height" are replaced by the cropped file's.
      WritableMap res = new com.tallevik.util.MapUtil().copy(result.getMap(0));
      res.putString("path", path);
      // Width and height fall back to -1 when the cropper's intent lacks them.
      res.putInt("width", data.getIntExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, -1));
      res.putInt("height", data.getIntExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, -1));

      WritableMap payload = Arguments.createMap();
      payload.putMap("result", res);

      EventSender.emit(context, "media-select-end", payload);

      EventSender.emit(context, "media-select-end", Arguments.createMap());

      Logger.d(TAG, "onActivityResult-crop success", res);
    }

    // File
    if (requestCode == 111) {
      FilePickerUtil filePickerUtil = new FilePickerUtil();
      result = filePickerUtil.getFileResult(context, data);


      Logger.d(TAG, "onActivityResult-pickFile", result);

      if (result.size() != 0) {
        // One end event per returned file, each carrying its own copy, followed by the closing
        // empty one.
        for (int i = 0; i < result.size(); i++) {
          WritableMap payload = Arguments.createMap();
          payload.putMap("result", new com.tallevik.util.MapUtil().copy(result.getMap(i)));

          EventSender.emit(context, "media-select-end", payload);
        }
      }

      EventSender.emit(context, "media-select-end", Arguments.createMap());
    }
  }

  /**
   * Required by ActivityEventListener; new intents need no handling here.
   */
  @Override
  public void onNewIntent(Intent intent) {

  }
}
