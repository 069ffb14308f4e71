/*
 * Runs the React Native module "Media", which starts image or video capture, picking or cropping
 * through helper classes and reports each outcome to JavaScript as events from onActivityResult.
 * show and crop store the request's params, action, result array, location map and captured path
 * in fields, and onActivityResult reads them back when the launched screen returns. So each
 * returning result is handled with whatever the latest show or crop call left there. A captured
 * image with cropping set, and every picked file, goes on to a crop request. The crop request's
 * result then replaces the path in the first stored result entry.
 */
package com.tallevik.media;

import android.app.Activity;
import android.content.Intent;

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
import cn.raltalin.light.util.event.EventSender;
import com.tallevik.logger.Logger;
import com.tallevik.util.Constant;
import com.tallevik.util.FileUtil;
import com.tallevik.util.MapUtil;

import java.util.HashMap;

public class Media extends ReactContextBaseJavaModule implements ActivityEventListener {

  /**
   * Static, so every instance uses the context passed to the most recently built one.
   */
  private static ReactContext context;

  private static final String TAG = "media";

  private static final String EVENT_MEDIA_SELECT_END = "media-select-end";

  private static final String EVENT_MEDIA_SELECT_ERROR = "media-select-error";

  private  ReadableMap params;

  /**
   * Handed to LocationUtil.getCity when a location is requested, and later passed to
   * getImageResult with the captured image.
   */
  private HashMap locations = new HashMap();

  private String action;

  /**
   * The crop-result branch copies entry 0 of this array, so it must hold at least one map before a
   * crop returns.
   */
  private WritableArray result = Arguments.createArray();

  /**
   * Set by captureImage and passed to getImageResult when the camera returns.
   */
  private String path;

  public Media(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
    // Without this registration onActivityResult would never be called for the screens this module
    // launches.
    reactContext.addActivityEventListener(this);
  }

  @ReactMethod
  public void show(final ReadableMap params) {

    Logger.d(TAG, "show media",params);

    // Reset on every call so fields from an earlier selection do not appear in this one's result.
    this.result = Arguments.createArray();

    this.locations = new HashMap();

    this.params = params;

    try{
      String action = params.getString("action");

      String type = params.getString("type");

      String map = params.getString("map");

      // False when the key is absent; checking hasKey first avoids reading a missing boolean.
      boolean location = params.hasKey("location")  && params.getBoolean("location");

      this.action = action;

      // Any action other than "capture" or "pick", or a capture type other than "image" or
      // "video", launches nothing and so produces no event.
      if("capture".equals(action)){
        if("image".equals(type)){
          // The location lookup is started before the camera opens, so it can fill locations while
          // the photo is taken.
          if(location){
            LocationUtil locationUtil = new LocationUtil();
            locationUtil.getCity(context,map,this.locations,null);
          }
          CaptureUtil captureUtil = new CaptureUtil();
          this.path = captureUtil.captureImage(context);
        }
        if("video".equals(type)){
          CaptureUtil captureUtil = new CaptureUtil();
          captureUtil.captureVideo(context,params);
        }
      }
      if("pick".equals(action)){
        final PickerUtil pickerUtil = new PickerUtil();
        pickerUtil.pick(context,params);
      }
    }catch (MediaException e){
      Logger.e(TAG, e);
    }

  }

  @ReactMethod
  public void crop(final ReadableMap params, final Promise promise){

    Logger.d(TAG, "crop",params);

    this.params = params;

    // The crop's result is the cropped path alone, with no fields left by an earlier show.
    this.result = Arguments.createArray();

    // An empty placeholder at index 0 lets the crop-result branch copy it, so a standalone crop
    // reports a map holding only "path".
    this.result.pushMap(Arguments.createMap());

    String path = params.getString("path");

    CroppingUtil croppingUtil = new CroppingUtil();

    croppingUtil.crop(context,path,params);

    // Resolves as soon as the crop screen is launched; the cropped path arrives later as a
    // media-select-end event.
    promise.resolve(null);

  }


  @Override
  public String getName() {
    return "Media";
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
    Logger.d(TAG,"onActivityResult");

    // True only for a non-null intent that carries an "exception" extra.
    boolean intentExist = data != null && data.hasExtra("exception");

    // On a cancel no end event is sent, and an error event is sent only when the intent carries
    // an "exception" extra.
    if(null == this.params || resultCode == Activity.RESULT_CANCELED){
      if(intentExist){
        WritableMap map = Arguments.createMap();

        map.putString("type","media-exception");

        EventSender.emit(context, EVENT_MEDIA_SELECT_ERROR, map);
      }
      return;
    }

    // Defaults to false when the key is absent.
    boolean saveAsset = this.params.hasKey("saveAsset") && this.params.getBoolean("saveAsset");
    // 照相完成
    if(requestCode == Constant.MEDIA_REQUEST_CAPTURE_IMAGE){
      boolean cropping = this.params.hasKey("cropping") && this.params.getBoolean("cropping");
      // 生成回调数据
      CaptureUtil captureUtil = new CaptureUtil();
      this.result = captureUtil.getImageResult(context,this.locations,this.params,path);
      // With cropping on and at least one entry, no event is sent here; the crop-result branch
      // reports instead.
      if(cropping && this.params.getBoolean("cropping") && this.result.size() > 0){
        String path = this.result.getMap(0).getString("path");
        CroppingUtil croppingUtil = new CroppingUtil();
        croppingUtil.crop(context,path,this.params);
      }else{
        Logger.d(TAG,"onActivityResult-takePhoto",this.result);
        // With one entry this sends two end events, first {result: entry} and then an empty map;
        // with no entries only the empty one is sent.
        if(this.result.size() != 0){
          if(saveAsset){
            String path = this.result.getMap(0).getString("path");
            FileUtil.saveOriginalImage(context,path);
          }
          WritableMap map = Arguments.createMap();
          MapUtil mapUtil = new MapUtil();
          map.putMap("result",mapUtil.copy(this.result.getMap(0)));
          EventSender.emit(context,EVENT_MEDIA_SELECT_END,map);
        }
        EventSender.emit(context,EVENT_MEDIA_SELECT_END,Arguments.createMap());
      }
    }

    // 录制完成
    if(requestCode == Constant.MEDIA_REQUEST_CAPTURE_VIDEO){
      // 生成回调数据
      CaptureUtil captureUtil = new CaptureUtil();
      // The video result is built from the returned intent, not from a stored path.
      this.result = captureUtil.getVideoResult(context,data);
      Logger.d(TAG,"onActivityResult-takeVideo",this.result);
      if(this.result.size() != 0){
        if(saveAsset){
          String path = this.result.getMap(0).getString("path");
          FileUtil.saveOriginalImage(context,path);
        }
        WritableMap map = Arguments.createMap();
        MapUtil mapUtil = new MapUtil();
        map.putMap("result",mapUtil.copy(this.result.getMap(0)));
        EventSender.emit(context,EVENT_MEDIA_SELECT_END,map);
      }
      EventSender.emit(context,EVENT_MEDIA_SELECT_END,Arguments.createMap());
    }

    // 选择结束,图片视频等处理
    if(requestCode == Constant.MEDIA_REQUEST_PICK){
      PickerUtil pickerUtil = new PickerUtil();
      // Every picked result is sent to crop, whatever the cropping param says, using the path of
      // its first entry.
      pickerUtil.getResult(context, data, this.params, (result) -> {
        this.result = (WritableArray) result;
        String path = this.result.getMap(0).getString("path");
        CroppingUtil croppingUtil = new CroppingUtil();
        croppingUtil.crop(context,path,this.params);
      });
    }

    // 裁切结束,返回裁切后的地址
    if(requestCode == Constant.MEDIA_REQUEST_CROP){
      // 获取裁切结果
      CroppingUtil croppingUtil = new CroppingUtil();
      // A null path means the crop gave no result, and then only an empty end event is sent.
      String path = croppingUtil.getResult(resultCode,data);
      if(null == path){
        Logger.d(TAG,"onActivityResult-crop");
        EventSender.emit(context,EVENT_MEDIA_SELECT_END,Arguments.createMap());
        return;
      }
      // Only crops that follow a capture save the original; picked images are not saved.
      if("capture".equals(this.action) && saveAsset){
        FileUtil.saveOriginalImage(context,path);
      }
      // 替换
      WritableMap map = new MapUtil().copy(this.result.getMap(0));
      map.putString("path",path);
      // 设置结果
      WritableMap result = Arguments.createMap();
      result.putMap("result",map);
      // 成功返回
      EventSender.emit(context,EVENT_MEDIA_SELECT_END,result);
      // As in the other branches, the result event is followed by an empty end event.
      EventSender.emit(context,EVENT_MEDIA_SELECT_END,Arguments.createMap());
      Logger.d(TAG,"onActivityResult-crop success",map);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {

  }

}
