/*
 * Bridges React Native JavaScript to native media screens: picking from the gallery, taking a
 * photo or video, previewing media, making QR codes and reading image sizes. The pick and take
 * calls store their promise in mPromise and start an activity; the listener registered in the
 * constructor later receives the activity result, turns it into a WritableArray of maps, resolves
 * that promise and copies captured files into a gallery folder. Taking a photo first needs camera
 * and location permission, then starts a one-shot location request whose city is later passed into
 * the watermark step. State shared across calls is mPromise, mPhotoFile, mVideoFile, city and
 * videoMaxDuration, so only one pick or take can be pending at a time.
 */
package com.tallevik.mediapicker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.tallevik.logger.LogModule;
import cn.raltalin.light.media.VideoRecorderActivity;
import com.tallevik.mediapicker.entity.Photo;
import com.tallevik.mediapicker.entity.RCTPhoto;
import com.tallevik.mediapicker.entity.RCTVideo;
import com.tallevik.mediapicker.entity.Video;
import com.tallevik.util.MediaScanner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class MediaPickerModule extends ReactContextBaseJavaModule {
  /**
   * These codes are the first argument of promise.reject, so JavaScript receives them as the error
   * code of the rejected promise.
   */
  private static final String E_CAMERA_NOT_AVAILABLE = "E_CAMERA_NOT_AVAILABLE";
  private static final String E_CAN_NOT_GENERATE_QR_CODE = "E_CAN_NOT_GENERATE_QR_CODE";
  private static final String E_CAN_NOT_SAVE_PHOTO = "E_CAN_NOT_SAVE_PHOTO";
  private static final String E_CAMERA_PERMISSIONS_NOT_GRANTE = "E_CAMERA_PERMISSIONS_NOT_GRANTE";
  private static final String E_ACTION_CANCELLED = "E_ACTION_CANCELLED";
  private static final String E_CAN_NOT_SAVE_VIDEO = "E_CAN_NOT_SAVE_VIDEO";
  private static final String E_GET_CAPTURE_INFO = "E_GET_CAPTURE_INFO";
  private static final String E_SET_VIDEO_MAX_DURATION="E_SET_VIDEO_MAX_DURATION";

  /**
   * onActivityResult handles only these three request codes and ignores every other result the
   * host activity receives.
   */
  public static final int PICK_REQ = 666;
  public static final int TAKE_IMAGE_REQ = 667;
  public static final int TAKE_VIDEO_REQ = 668;

  /**
   * Holds the promise of the latest pick or take call. A newer call replaces it, so
   * only the most recent request is answered.
   */
  private Promise mPromise;

  /**
   * Filled asynchronously by the location callback and read when the photo result arrives, so the
   * watermark gets whatever value it holds at that moment, null if no successful fix has come in
   * yet.
   */
  private String city;
  /**
   * Created in take before the camera starts; the camera writes the full image into it through
   * EXTRA_OUTPUT, and the result handler reads it back.
   */
  private File mPhotoFile;
  private File mVideoFile;

  /**
   * Field initializers run before the constructor body, so this listener already exists when the
   * constructor registers it.
   */
  private final ActivityEventListener mActivityEventListener = getActivityEventListener();

    /**
     * Sent to VideoRecorderActivity as the "duration" extra (seconds) on every video capture.
     */
    public int videoMaxDuration = 90;

  public MediaPickerModule(ReactApplicationContext context) {
    super(context);
    // From here on, every activity result of the host activity passes through the listener, which
    // filters by request code.
    context.addActivityEventListener(mActivityEventListener);
  }

  @ReactMethod
  public void setDuration(final Integer duration, final Promise promise){
      try {
          // Assigning the Integer unboxes it, so a null duration throws before the field changes
          // and goes to the reject branch; for example 30 is stored and resolved as 30, and the
          // next video capture sends 30.
          videoMaxDuration = duration;
          promise.resolve(videoMaxDuration);
      }catch (Exception e){
          promise.reject(E_SET_VIDEO_MAX_DURATION,"设置录像时长失败");
      }
  }


  @ReactMethod
  public void pick(final Integer count, Integer type, final Promise promise) {
    // Stored before the activity check, so any earlier pending promise is replaced and will not be
    // answered.
    mPromise = promise;
    final Activity currentActivity = getCurrentActivity();

    if (currentActivity == null) {
      promise.reject(E_ACTION_CANCELLED, "当前活动不存在");
      return;
    }

    try {
      Intent intent = new Intent(currentActivity, PickerActivity.class);
      intent.putExtra("type", type);
      intent.putExtra("count", count);
      // The selection comes back in onActivityResult under PICK_REQ, as "photos" and "videos"
      // parcelable lists.
      currentActivity.startActivityForResult(intent, PICK_REQ);
    } catch (Exception e) {
      mPromise.reject(E_ACTION_CANCELLED, "无法打开图片选择器");
      // Cleared so that no later result is delivered to an already rejected promise.
      mPromise = null;
    }
  }

  @ReactMethod
  public void take(final Integer type, final Promise promise) {
    mPromise = promise;
    final Activity currentActivity = getCurrentActivity();

    if (currentActivity == null) {
      promise.reject(E_ACTION_CANCELLED, "当前活动不存在");
      return;
    }

    Dexter.withActivity(currentActivity)
      .withPermissions(
        Manifest.permission.CAMERA
        ,Manifest.permission.ACCESS_COARSE_LOCATION
        ,Manifest.permission.ACCESS_FINE_LOCATION
      )
      .withListener(new BaseMultiplePermissionsListener() {
        @Override
        public void onPermissionsChecked(MultiplePermissionsReport report) {
          // All three permissions must be granted; if any one is denied, the dialog is shown and
          // the promise is rejected without starting the camera.
          if (!report.areAllPermissionsGranted()) {
            new AlertDialog.Builder(currentActivity)
              .setTitle("权限申请")
              .setMessage("在系统权限设置中对本应用开启相机和定位权限，以正常使用本功能")
              .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }).show();
            promise.reject(E_CAMERA_PERMISSIONS_NOT_GRANTE, "没有相机和定位权限");
          } else {
            // Type 1 takes a photo and type 2 records a video; any other value starts nothing, and
            // the promise is left to a later call.
            if(type==1){
              mPhotoFile = MediaManager.newImageFile(currentActivity);
              Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
              intent.putExtra(MediaStore.EXTRA_OUTPUT, uriFromFile(currentActivity, mPhotoFile));
              currentActivity.startActivityForResult(intent, TAKE_IMAGE_REQ);
              // Reset before the new lookup so a city from an earlier photo is not reused for this
              // one.
              city=null;

              final AMapLocationClient locationClient;
              try {
                locationClient = new AMapLocationClient(getCurrentActivity().getApplicationContext());
              } catch (Exception e) {
                // The SDK refuses to start (e.g. before its privacy consent): no city this time.
                LogModule.LogError("定位失败", e);
                return;
              }
              locationClient.setLocationListener(new AMapLocationListener() {
                  @Override
                  public void onLocationChanged(AMapLocation aMapLocation) {
                      try {
                          // Only a successful fix sets the city. The client is stopped and
                          // destroyed after the first callback either way.
                          if(aMapLocation!=null&&aMapLocation.getErrorCode()==AMapLocation.LOCATION_SUCCESS) {
                              city=aMapLocation.getCity();
                          }
                      }catch (Exception e){
                        e.printStackTrace();
                      }

                      // Stopping and destroying the client inside the callback releases it after
                      // its single result.
                      locationClient.stopLocation();
                      locationClient.onDestroy();
                  }
              });
              AMapLocationClientOption locationOption = new AMapLocationClientOption();
              locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
              // One-shot mode delivers a single fix, which matches the stop-and-destroy in the
              // listener.
              locationOption.setOnceLocation(true);
              locationClient.setLocationOption(locationOption);
              // Location runs after the camera has been launched, so the lookup overlaps with the
              // user taking the photo.
              locationClient.startLocation();
            }
            if(type==2){
                // The recorder picks its own file and returns it as the "path" extra, which
                // onActivityResult reads into mVideoFile.
                Intent intent = new Intent(currentActivity, VideoRecorderActivity.class);
                intent.putExtra("duration", videoMaxDuration);

                Log.d("videoMaxDuration", videoMaxDuration+"");
                currentActivity.startActivityForResult(intent, TAKE_VIDEO_REQ);
            }
          }
        }
      })
      .check();
  }

  @ReactMethod
  public void qrcode(String string, Promise promise) {
    try {
      // The resolved value is a plain Base64 PNG string with no data-URI prefix.
      String bitmap = encodeAsBitmap(string);
      promise.resolve(bitmap);
    } catch (WriterException e) {
      promise.reject(E_CAN_NOT_GENERATE_QR_CODE, "无法生成二维码");
    }
  }

  @ReactMethod
  public void view(ReadableArray readableArray, Integer index,Promise promise) {
    if (getCurrentActivity() == null) {
      promise.reject(E_ACTION_CANCELLED, "当前活动不存在");
      return;
    }
    // Each entry needs "type" and "path"; any type other than "image" is treated as a video and
    // must also carry "thumbnail".
    Intent intent = new Intent(getCurrentActivity(),PreviewActivity.class);
    // A raw list because it holds both Photo and Video items, in the same order as the JavaScript
    // array.
    ArrayList images = new ArrayList<>();

    for (int i=0;i<readableArray.size();i++){
        String type=readableArray.getMap(i).getString("type");
        String path=readableArray.getMap(i).getString("path");
        if(type.equals("image")){
            Photo image=new Photo(path);
            images.add(image);
        }else{
            Video video=new Video(path);
            video.setThumbnail(readableArray.getMap(i).getString("thumbnail"));
            images.add(video);
        }
    }

    intent.putParcelableArrayListExtra("KEY_IMAGES_TO_VIEW", images);
    // The index picks which item the preview opens on.
    intent.putExtra("KEY_IMAGES_CURRENT_ITEM", index);

    getCurrentActivity().startActivity(intent);
    // Resolves as soon as the preview is started, not when it is closed.
    promise.resolve(null);
  }

  String encodeAsBitmap(String str) throws WriterException {
    BitMatrix result;

    Hashtable<EncodeHintType,String> hints=new Hashtable<>();
    // The UTF-8 hint lets text outside ASCII be encoded into the code.
    hints.put(EncodeHintType.CHARACTER_SET,"utf-8");
    result = new MultiFormatWriter().encode(str,
      BarcodeFormat.QR_CODE, 800, 800,hints);

    // Size is read back from the matrix rather than assumed to be 800 x 800.
    int w = result.getWidth();
    int h = result.getHeight();
    int[] pixels = new int[w * h];

    for (int y = 0; y < h; y++) {
      int offset = y * w;
      for (int x = 0; x < w; x++) {
        // Pixels are stored row by row at y * w + x; with w = 800, the module at x = 3, y = 2
        // lands at index 1603, black if set and white otherwise, both fully opaque.
        pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
      }
    }

    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    // PNG is lossless, so the quality value 100 has no effect on the output.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
    byte[] byteArray = baos.toByteArray();

    // Base64.DEFAULT wraps the output in lines, so the string contains newline characters.
    return Base64.encodeToString(byteArray, Base64.DEFAULT);
  }

  @NonNull
  private BaseActivityEventListener getActivityEventListener() {
    return new BaseActivityEventListener() {
      @Override
      public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_REQ || requestCode == TAKE_IMAGE_REQ || requestCode == TAKE_VIDEO_REQ) {

          // Only RESULT_OK with a stored promise produces a result; cancelled or failed activities
          // fall through to the E_ACTION_CANCELLED rejection below.
          if (mPromise != null && resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_REQ) {
              List<RCTPhoto> photos = data.getParcelableArrayListExtra("photos");
              List<RCTVideo> videos = data.getParcelableArrayListExtra("videos");
              WritableArray result = Arguments.createArray();

              // Photos are pushed before videos, so a mixed selection always comes back photos
              // first and then videos, whatever order the user chose.
              if (photos != null) {
                for (RCTPhoto photo : photos) {
                  result.pushMap(photo.toWritableMap());
                }
              }

              if (videos != null) {
                for (RCTVideo video : videos) {
                  result.pushMap(video.toWritableMap());
                }
              }

              mPromise.resolve(result);
            }

            if (requestCode == TAKE_IMAGE_REQ) {
              try {
                // The timestamp for the watermark is taken when the result arrives, not when the
                // camera was opened.
                String time=DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString();
                // Works on the file the camera wrote into and uses the city gathered by the
                // one-shot location request.
                RCTPhoto photo = MediaManager.resizeImageWithWatermark(activity,
                    mPhotoFile,
                    1000,
                    true,
                    time,
                    city
                  );

                WritableArray result = Arguments.createArray();
                result.pushMap(photo.toWritableMap());
                // The result is resolved before the gallery copy, so JavaScript gets the photo
                // before the copy is made.
                mPromise.resolve(result);

                saveToGallery(getCurrentActivity(), photo.toFile());
              } catch (Exception e) {
                LogModule.LogError("照片保存失败",e);
                mPromise.reject(E_CAN_NOT_SAVE_PHOTO, "照片保存失败", e);
              }
            }else if (requestCode == TAKE_VIDEO_REQ) {
              try {
                // The recorder reports its output file in the "path" extra; no file is prepared
                // for it in advance.
                mVideoFile = new File(data.getStringExtra("path"));
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(mVideoFile.getAbsolutePath());
                // OPTION_CLOSEST_SYNC returns the keyframe nearest to time 0, which becomes the
                // thumbnail.
                Bitmap thumbnail = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                // The thumbnail is written as a new JPEG at quality 80 next to other images from
                // MediaManager.
                File thumbnailFile = MediaManager.newImageFile(activity);
                FileOutputStream stream = new FileOutputStream(thumbnailFile);
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                stream.close();
                RCTVideo video = new RCTVideo(mVideoFile.getAbsolutePath(), thumbnailFile.getAbsolutePath());
                WritableArray result = Arguments.createArray();
                result.pushMap(video.toWritableMap());

                mPromise.resolve(result);

                saveToGallery(getCurrentActivity(), video.toFile());
              } catch (Exception e) {
                LogModule.LogError("视频保存失败",e);
                mPromise.reject(E_CAN_NOT_SAVE_VIDEO, "视频保存失败", e);
              }
            }

          } else if (mPromise != null) {
            // Reached for a cancelled or failed result from any of the three request codes.
            mPromise.reject(E_ACTION_CANCELLED, "操作取消");
          }
        }
      }
    };
  }

  /**
   * Copies the file into a "ShotEyes" folder on external storage under a new name, millisecond
   * time plus the original extension, then asks the media scanner to index it; a null file returns
   * without doing anything.
   */
  public static void saveToGallery(Context context, File file) throws IOException {
    if (file == null) return;
    File folder = new File(Environment.getExternalStorageDirectory(), "ShotEyes");
    MediaScanner scanner = new MediaScanner(context);
    // The folder is created and scanned only the first time; later calls reuse it.
    if (!folder.exists()) {
      folder.mkdirs();

      scanner.scanFile(folder.getAbsolutePath());
    }

    // The extension is taken from the end of the URI string, so a file named a.jpg becomes
    // something like <millis>.jpg in the folder.
    String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uriFromFile(context, file).toString());
    File newFile = new File(folder, System.currentTimeMillis() + "." + fileExtension);

    FileInputStream in = new FileInputStream(file);
    FileOutputStream out = new FileOutputStream(newFile);

    byte[] buffer = new byte[1024];
    int length;
    // Copies in 1024-byte chunks until read returns -1 at end of file.
    while ((length = in.read(buffer)) != -1) {
      out.write(buffer, 0, length);
    }

    out.flush();
    out.close();
    in.close();

    // Scanning the new file makes it show up in gallery apps.
    scanner.scanFile(newFile.getAbsolutePath());
  }

  @Override
  public String getName() {
    // This string is the name JavaScript uses to reach the module through NativeModules.
    return "MediaPickerModule";
  }

  @ReactMethod
  public void size(String src, Promise promise) {
    Uri uri = Uri.parse(src);
    String path = "file".equals(uri.getScheme()) ? uri.getPath() : src;
    File file = new File(path);
    WritableMap data = Arguments.createMap();

    int width = 0;
    int height = 0;
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Only the image header is decoded, so the size is read without loading the pixels into
      // memory.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(String.valueOf(file), options);
      width = options.outWidth;
      height = options.outHeight;
    } catch (Exception e) {
      // unreadable image: report 0 x 0
    }

    data.putInt("width", width);
    data.putInt("height", height);

    promise.resolve(data);
  }

  public static Uri uriFromFile(Context context, File file) {
    // From Android N onward a FileProvider content URI is returned, which needs a provider
    // declared with the authority package name plus ".provider"; older versions use a plain file
    // URI.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      String authority = context.getPackageName() + ".provider";
      return FileProvider.getUriForFile(context, authority, file);
    }

    return Uri.fromFile(file);
  }

  public static Uri uriFromFilePath(Context context, String path) {
    Uri uri = Uri.parse(path);

    // Remote http and https URIs are returned unchanged; a file URI is turned into its path, and
    // any other string is treated as a plain file path before being converted by uriFromFile.
    if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
      return uri;
    } else {
      File file;
      if ("file".equals(uri.getScheme())) {
        file = new File(uri.getPath());
      } else {
        file = new File(path);
      }

      return uriFromFile(context, file);
    }
  }
}
