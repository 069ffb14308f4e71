/*
 * Static helpers for app storage files, bitmaps and media on Android. New output files get random
 * UUID names inside a subfolder of the app's external files directory, and saveImageToFile
 * compresses a bitmap into one of them. Copies from a content Uri go through a read-only asset
 * descriptor and a channel transfer, falling back to the MediaStore data path when that fails. The
 * bitmap path decodes with a power-of-two sample size, then rotates by EXIF orientation and
 * scales, recycling the intermediate bitmaps, so a bitmap passed in may be recycled afterwards.
 * The video helpers read metadata, detect HEVC, re-encode to AVC and report through a Callback;
 * the gallery helpers either insert into MediaStore or copy into an external folder and scan it.
 */
package cn.raltalin.light.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.tallevik.logger.Logger;
import com.tallevik.util.Callback;
import com.tallevik.util.DateUtil;
import com.tallevik.util.MediaScanner;

import com.daasuu.mp4compose.FillMode;
import com.daasuu.mp4compose.VideoFormatMimeType;
import com.daasuu.mp4compose.composer.Mp4Composer;
import com.facebook.react.bridge.UiThreadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Has no instance state: every field is a static constant and every method is static.
 */
public class FileUtil {
  private static final String TAG = "fileutil";
  /**
   * Subfolder names that are passed to externalPath through the generate and save helpers.
   */
  public static final String FOLDER_VIDEOS = "Videos";
  public static final String FOLDER_IMAGES = "Images";
  public static final String FOLDER_SCREENSHOTS = "Screenshots";
  public static final String FOLDER_AUDIOS = "Audios";

  /**
   * Returns the cache root when subpath is null. Otherwise it creates the subdirectory, and if it
   * neither exists nor can be made, it returns the root instead. A failed mkdirs therefore yields
   * the root rather than a missing directory.
   */
  public static File cachePath(Context context, String subpath) {
    File cache = context.getCacheDir();
    if (subpath == null) return cache;

    File f = new File(cache, subpath);
    return f.exists() || f.mkdirs() ? f : cache;
  }

  /**
   * Uses the same fallback as cachePath, but is based on the app-specific directory returned by
   * getExternalFilesDir.
   */
  public static File externalPath(Context context, String subPath) {
    File external = context.getExternalFilesDir("");
    if (subPath == null) return external;

    File f = new File(external, subPath);
    return f.exists() || f.mkdirs() ? f : external;
  }

  public static File generateVideoFile(Context context) {
    return generateFile(context, FOLDER_VIDEOS, "mp4");
  }

  public static File generateImageFile(Context context) {
    return generateImageFile(context, FOLDER_IMAGES);
  }

  public static File generateImageFile(Context context, String subFolder) {
    return generateFile(context, subFolder, "jpeg");
  }

  /**
   * Only builds the path; nothing is created on disk. The folder comes from externalPath, so it
   * exists or falls back to the external root. The name is a random UUID plus the extension, so
   * repeated calls do not collide.
   */
  public static File generateFile(Context context, String subFolder, String ext) {
    File out = externalPath(context, subFolder);
    return new File(out, UUID.randomUUID().toString() + "." + ext);
  }

  public static String saveImageToFile(Context context, Bitmap bm, int quality) throws IOException {
    return saveImageToFile(context, bm, quality, FOLDER_IMAGES, true);
  }

  public static String saveImageToFile(Context context, Bitmap bm, int quality, String subFolder)
      throws IOException {
    return saveImageToFile(context, bm, quality, subFolder, true);
  }

  /**
   * Returns the absolute path on success, and an empty string when bm is null or writing fails.
   * quality goes straight to Bitmap.compress, and PNG output ignores it.
   */
  public static String saveImageToFile(
      Context context, Bitmap bm, int quality, String subFolder, boolean isJPEG) throws IOException {
    Logger.d(TAG, "save image to file, sub folder: " + subFolder);

    if (bm == null) {
      Logger.d(TAG, "use default image");
      return "";
    }

    File outFile = generateImageFile(context, subFolder);
    Logger.d(TAG, "full path: " + outFile.getAbsoluteFile());

    try {
      FileOutputStream out = new FileOutputStream(outFile);
      Bitmap.CompressFormat format = isJPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
      bm.compress(format, quality, out);

      out.close();
    } catch (IOException e) {
      Logger.e(TAG, e);
      return "";
    }

    return outFile.getAbsolutePath();
  }

  /**
   * Copies the whole file in one channel transfer, from offset 0 for the source's current size.
   * The FileOutputStream creates or truncates dest. Failures are logged and rethrown to the
   * caller.
   */
  public static void copy(String source, String dest) throws IOException {
    try {
      FileInputStream inputStream = new FileInputStream(source);
      FileOutputStream outputStream = new FileOutputStream(dest);
      FileChannel inputChannel = inputStream.getChannel();
      FileChannel outputChannel = outputStream.getChannel();

      inputChannel.transferTo(0, inputChannel.size(), outputChannel);

      inputStream.close();
      outputStream.close();
    } catch (IOException e) {
      Logger.e(TAG, e);
      throw e;
    }
  }

  /**
   * Returns null instead of throwing when the Uri cannot be opened for reading, so every caller
   * must check for null.
   */
  public static AssetFileDescriptor getDescriptorFromUri(Context context, Uri inUri) {
    try {
      ContentResolver resolver = context.getContentResolver();
      return resolver.openAssetFileDescriptor(inUri, "r");
    } catch (FileNotFoundException e) {
      Logger.e(TAG, "Copy from uri failed: file is not found or mode is not permitted", e);
      return null;
    }
  }

  /**
   * A null descriptor is turned into an IOException so it follows the same fallback as a failed
   * transfer. try-with-resources closes the descriptor on every exit path. Any exception that is
   * not an IOException is logged and rethrown.
   */
  public static void copy(Context context, Uri in, String dest) throws IOException {
    try (AssetFileDescriptor input = getDescriptorFromUri(context, in)) {
      if (input == null) throw new IOException("Copy from uri failed: open descriptor failed");

      FileInputStream inputStream = input.createInputStream();
      FileOutputStream outputStream = new FileOutputStream(dest);
      FileChannel inputChannel = inputStream.getChannel();
      FileChannel outputChannel = outputStream.getChannel();

      inputChannel.transferTo(0, inputChannel.size(), outputChannel);

      inputStream.close();
      outputStream.close();
    } catch (IOException e) {
      Logger.e(TAG, e);
      // Falls back to reading the file through its MediaStore path. backUpCopy returns without
      // error when no usable path exists, so this method can return normally without having copied
      // anything.
      backUpCopy(context, in, dest);
    } catch (Exception e) {
      Logger.e(TAG, e);
      throw e;
    }
  }

  /**
   * Returns silently when the path lookup gives null or names a file that does not exist.
   * Otherwise it delegates to the path copy, which throws on failure.
   */
  public static void backUpCopy(Context context, Uri in, String dest) throws IOException {
    // 构建获取真实路径的备选方案
    Logger.d(TAG, "Try get file real path from media store");
    String realPath = getFileRealPath(context, in);
    if (realPath == null || !new File(realPath).exists()) {
      Logger.e(TAG, "Get file real path failed");
      return;
    }

    copy(realPath, dest);
  }

  /**
   * Queries only the DATA column, which Video.Media inherits from MediaColumns, and reads the
   * first row. getColumnIndexOrThrow throws IllegalArgumentException if the provider has no such
   * column. The result is null when there is no cursor or no row.
   */
  public static String getFileRealPath(Context context, Uri uri) {
    String[] projection = { MediaStore.Video.Media.DATA };
    Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
    if (cursor != null && cursor.moveToFirst()) {
      int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
      String path = cursor.getString(columnIndex);
      Logger.d(TAG, "Get file real path done: " + path);
      cursor.close();

      return path;
    }

    return null;
  }

  public static Uri uriFromFile(Context context, String path) {
    File file = new File(path);
    return uriFromFile(context, file);
  }

  /**
   * From Android N on, this builds a content Uri with FileProvider under the authority
   * "<package>.provider", for example "a.b.provider" for package a.b. That authority and the
   * file's location must match a provider declared in the manifest, or getUriForFile throws. Older
   * versions return a plain file Uri.
   */
  public static Uri uriFromFile(Context context, File file) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      String authority = context.getPackageName() + ".provider";
      return FileProvider.getUriForFile(context, authority, file);
    }

    return Uri.fromFile(file);
  }

  /**
   * Draws the watermark lines centred near the bottom of a mutable ARGB_8888 copy, so sourceBitmap
   * itself is never drawn on. The font size is scaled to the shorter side against a 750 px
   * reference.
   */
  public static Bitmap attachWatermark(Bitmap sourceBitmap, String[] watermark) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.WHITE);

    int fontSize;
    int width;

    if (sourceBitmap.getWidth() > sourceBitmap.getHeight()) {
      // For a 1500x1000 image, the shorter side is 1000, so fontSize is (int)(1000 / 750 * 32) =
      // 42.
      fontSize = (int) (sourceBitmap.getHeight() / 750f * 32);
      width = sourceBitmap.getHeight();
    } else {
      fontSize = (int) (sourceBitmap.getWidth() / 750f * 32);
      width = sourceBitmap.getWidth();
    }

    // bottomSpace scales inversely with the shorter side: a side of 1000 gives (int)(750 / 1000 *
    // 60) = 45, and a side of 750 gives 60.
    int bottomSpace = (int) (750f / width * 60);
    int spacing = 10;

    // 设置阴影
    Bitmap resultBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
    Canvas canvas = new Canvas(resultBitmap);
    paint.setTextSize(fontSize);
    paint.setShadowLayer(20, 0, 0, Color.GRAY);

    // 写入字体
    for (int i = watermark.length - 1; i >= 0; i--) {
      Rect rect = new Rect();
      paint.getTextBounds(watermark[i], 0, watermark[i].length(), rect);
      // Both operands are ints, so the centring offset is an integer division and drops half
      // pixels before widening to float.
      float textX = (resultBitmap.getWidth() - rect.width()) / 2;
      float textY =
          resultBitmap.getHeight() - bottomSpace - ((fontSize + spacing) * (watermark.length - i - 1));

      canvas.drawText(watermark[i], textX, textY, paint);
    }

    // Returns a further copy and recycles the drawing bitmap. The caller gets a fresh mutable
    // bitmap and still owns sourceBitmap.
    Bitmap result = resultBitmap.copy(Bitmap.Config.ARGB_8888, true);
    resultBitmap.recycle();

    return result;
  }

  /**
   * ORIENTATION_NORMAL matches none of the rotate cases, so this only scales.
   */
  public static Bitmap resize(Bitmap source, double width, double height) {
    return resize(source, width, height, ExifInterface.ORIENTATION_NORMAL);
  }

  /**
   * When source already fits within width x height, it returns a mutable ARGB_8888 copy and
   * recycles source. Otherwise source is rotated and/or scaled. Either way, the caller should
   * treat source as possibly recycled.
   */
  public static Bitmap resize(Bitmap source, double width, double height, int orientation) {
    // 小于不缩放
    if (source.getWidth() <= width && source.getHeight() <= height) {
      Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
      source.recycle();

      return bitmap;
    }

    Bitmap rotatedBitmap = source;
    // Only the three rotate constants are handled; any other orientation value leaves the bitmap
    // unrotated. rotate returns a new bitmap, so the original source can be recycled right after.
    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
      rotatedBitmap = rotate(rotatedBitmap, 90);
      source.recycle();
    }

    if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
      rotatedBitmap = rotate(rotatedBitmap, 180);
      source.recycle();
    }

    if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
      rotatedBitmap = rotate(rotatedBitmap, 270);
      source.recycle();
    }

    double widthScale, heightScale;
    double newWidth = rotatedBitmap.getWidth();
    double newHeight = rotatedBitmap.getHeight();
    // Only scale when the aspect ratio is within 1:3 and 3:1
    if (newHeight / 3 < newWidth && newWidth / 3 < newHeight) {
      // Scales by width first. For a 4000x3000 bitmap with limits 1280x1280, the scale is 0.32,
      // giving 1280x960. The height check below then leaves it unchanged. A 1000x4000 bitmap fails
      // the ratio test and keeps its full size.
      if (width < newWidth) {
        widthScale = width / newWidth;
        newWidth = width;
        newHeight *= widthScale;
      }

      // The second pass fits the height after the width, so both limits hold. For 3000x4000 with
      // limits 1280x1280, the width step gives 1280x1706.67, then a scale of 0.75 gives 960x1280.
      if (height < newHeight) {
        heightScale = height / newHeight;
        newHeight = height;
        newWidth *= heightScale;
      }
    }

    // The int casts truncate fractional sizes, for example 1706.67 becomes 1706.
    Bitmap result =
        Bitmap.createScaledBitmap(rotatedBitmap, (int) newWidth, (int) newHeight, true);

    // Recycles the pre-scale bitmap only when the size changed. At an unchanged size,
    // createScaledBitmap may hand back the same object, and recycling it would destroy the
    // returned bitmap.
    if (newWidth != rotatedBitmap.getWidth() || newHeight != rotatedBitmap.getHeight())
      rotatedBitmap.recycle();

    return result;
  }

  /**
   * Applies the same rotation rules as resize but never scales. Any other orientation returns
   * source itself, unrecycled.
   */
  public static Bitmap resizeOrientation(Bitmap source, int orientation) {
    Bitmap rotatedBitmap = source;
    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
      rotatedBitmap = rotate(rotatedBitmap, 90);
      source.recycle();
    }

    if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
      rotatedBitmap = rotate(rotatedBitmap, 180);
      source.recycle();
    }

    if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
      rotatedBitmap = rotate(rotatedBitmap, 270);
      source.recycle();
    }

    return rotatedBitmap;
  }

  public static Bitmap resize(String uriStr, double reqWidth, double reqHeight, int orientation) {
    String filename = Uri.parse(uriStr).getPath();
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(filename, options);

    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
    options.inJustDecodeBounds = false;

    // For a 4000x3000 file with limits 1280x1280, the sample size is 2, so this decodes 2000x1500,
    // which the inner resize then brings to 1280x960.
    Bitmap source = BitmapFactory.decodeFile(filename, options);
    if (source == null) return null;

    int sourceWidth = source.getWidth();
    int sourceHeight = source.getHeight();

    Bitmap result = resize(source, reqWidth, reqHeight, orientation);

    // The inner resize may already have recycled source, so isRecycled guards a second recycle;
    // for a long image it leaves unscaled it hands source back itself, which is kept.
    if (result != source && (reqWidth != sourceWidth || reqHeight != sourceHeight) && !source.isRecycled())
      source.recycle();

    return result;
  }

  /**
   * Returns 1 when the image fits within the requested size in both dimensions. It reads only
   * outWidth and outHeight, so it works after a bounds-only decode.
   */
  public static int calculateInSampleSize(
      BitmapFactory.Options options, double reqWidth, double reqHeight) {
    final int height = options.outHeight;
    final int width = options.outWidth;

    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {
      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

      // Calculate the largest inSampleSize value that is a power of 2 and keeps both
      // height and width larger than the requested height and width.
      while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
        // For 4000x3000 with limits 1280x1280, the halves are 2000x1500. At a size of 1 both
        // halves are at least 1280, so it doubles to 2. At 2 the half width is 1000, which stops
        // the loop, and the result is 2.
        inSampleSize *= 2;
      }
    }

    return inSampleSize;
  }

  /**
   * Tries three frames in turn: the sync frame nearest time 0, then the sync frame nearest 100000
   * µs (0.1 s), then the frame closest to 0 whether or not it is a sync frame. It returns null if
   * all three fail.
   */
  public static Bitmap thumbnail(String filename) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    retriever.setDataSource(filename);
    Bitmap bmp = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

    if (bmp == null) {
      bmp = retriever.getFrameAtTime(100000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    if (bmp == null) {
      bmp = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
    }

    return bmp;
  }

  public static HashMap<String, Object> getExif(String filename) throws IOException {
    return getExif(filename, null);
  }

  /**
   * Fills "time" and "orientation", and "lat" and "long" only when GPS data exists. The EXIF
   * DateTime, reformatted by DateUtil, takes precedence over defaultTime, which in turn takes
   * precedence over the file's modification time in yyyy-MM-dd HH:mm:ss. The rethrow compiles
   * under throws IOException because the try body only throws IOException or unchecked exceptions.
   */
  public static HashMap<String, Object> getExif(String filename, String defaultTime)
      throws IOException {
    HashMap<String, Object> exif = new HashMap<String, Object>();
    ExifInterface exifInterface;
    try {
      Logger.d(TAG, "Path is: " + filename);
      exifInterface = new ExifInterface(filename);
      Logger.d(TAG, "Created ExifInterface");
      SimpleDateFormat dateFormat =
          new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
      String fileTime = dateFormat.format(new Date(new File(filename).lastModified()));
      String time = defaultTime == null ? fileTime : defaultTime;

      if (exifInterface.getAttribute(ExifInterface.TAG_DATETIME) != null) {
        time = new DateUtil().formatDate(exifInterface.getAttribute(ExifInterface.TAG_DATETIME));
      }
      Logger.d(TAG, "Time is: " + time);
      exif.put("time", time);
      Logger.d(TAG, "Put time info exif");
    } catch (Exception e) {
      Logger.e(TAG, e);
      throw e;
    }

    // A missing orientation tag gives 0, which matches none of the rotate constants used by
    // resize.
    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
    exif.put("orientation", orientation);
    Logger.d(TAG, "Orientation is: " + orientation);

    double[] latLng = exifInterface.getLatLong();
    if (latLng != null && latLng.length > 1) {
      exif.put("lat", latLng[0]);
      exif.put("long", latLng[1]);
      Logger.d(TAG, "Latitude is: " + latLng[0]);
      Logger.d(TAG, "Longitude is: " + latLng[1]);
    }

    return exif;
  }

  /**
   * Rotates around the bitmap with filtering. For 90 or 270 degrees the result has width and
   * height swapped.
   */
  public static Bitmap rotate(Bitmap source, float rotate) {
    Matrix m = new Matrix();
    m.postRotate(rotate);

    return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
  }

  /**
   * Decides from the first track whose MIME type starts with "video/"; later tracks are never
   * examined. Returns false when there is no video track or the source cannot be read.
   */
  public static boolean isHevcVideo(String videoPath) {
    try {
      MediaExtractor extractor = new MediaExtractor();
      extractor.setDataSource(videoPath);
      for (int i = 0; i < extractor.getTrackCount(); i++) {
        MediaFormat format = extractor.getTrackFormat(i);
        String mimeType = format.getString(MediaFormat.KEY_MIME);
        if (mimeType != null && mimeType.startsWith("video/")) {
          // 检查是否为HEVC编码
          if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mimeType)) {
            return true;
          } else {
            return false;
          }
        }
      }
      return false;
    } catch (IOException e) {
      Logger.e(TAG, e);
    }

    return false;
  }

  /**
   * Unless forceConvert is set, only HEVC input is re-encoded, and anything else reports false at
   * once. The output is AVC with its longer display side at 960 px. The outcome reaches cb only
   * through the listener, or through the early false returns.
   */
  public static void compressVideo(
      String srcPath, String outPath, boolean forceConvert, Callback cb) throws IOException {
    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
    mediaMetadataRetriever.setDataSource(srcPath);
    String widthStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
    String heightStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

    if (!isHevcVideo(srcPath) && !forceConvert) {
      Logger.d(TAG, "video can not to compress");
      cb.handler(false);
      return;
    }

    int defaultRate = 960;
    int newWidth, newHeight, rotation = 0;

    if (widthStr != null && heightStr != null) {
      int width = Integer.parseInt(widthStr);
      int height = Integer.parseInt(heightStr);

      // 视频宽高需要考虑旋转角度
      String rotationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
      if (rotationStr != null) {
        rotation = Integer.parseInt(rotationStr);
      }
      mediaMetadataRetriever.release();

      // The stored frame size ignores rotation, so a 1920x1080 stream with rotation 90 is treated
      // as 1080x1920 portrait.
      if (rotation == 90 || rotation == 270) {
        int temp = width;
        width = height;
        height = temp;
      }

      // 横屏
      if (width > height) {
        newWidth = defaultRate;
        // For 1920x1080, newHeight is (int)(1080 / 1920 * 960) = 540. A square frame takes the
        // else branch, giving 960x960.
        newHeight = (int) ((height / (float) width) * defaultRate);
      } else {
        newWidth = (int) ((width / (float) height) * defaultRate);
        newHeight = defaultRate;
      }
    } else {
      Logger.d(TAG, "video get size fail");
      cb.handler(false);
      return;
    }

    Mp4Composer composer = new Mp4Composer(srcPath, outPath);

    composer.size(newWidth, newHeight);
    composer.fillMode(FillMode.PRESERVE_ASPECT_FIT);
    composer.videoFormatMimeType(VideoFormatMimeType.AVC);
    composer.listener(
        new Mp4Composer.Listener() {
          @Override
          public void onProgress(double progress) {
            Logger.d(TAG, "compress progress - " + progress);
          }

          @Override
          public void onCurrentWrittenVideoTime(long timeUs) {
            Logger.d(TAG, "compress timeUs - " + timeUs);
          }

          @Override
          public void onCompleted() {
            Logger.d(TAG, "compress onCompleted");
            // Only completion is posted to the UI thread. Cancel and failure call cb on whichever
            // thread delivers the listener event.
            UiThreadUtil.runOnUiThread(
                () -> {
                  cb.handler(true);
                });
          }

          @Override
          public void onCanceled() {
            Logger.d(TAG, "compress onCanceled");
            cb.handler(false);
          }

          @Override
          public void onFailed(Exception exception) {
            Logger.d(TAG, "compress onFailed");
            cb.handler(false);
          }
        });

    composer.start();
  }

  /**
   * The work runs on AsyncTask's background executor, and cb is called on that thread. The value
   * passed is the duration in milliseconds as a Long, or 0L when the metadata is missing or
   * anything throws.
   */
  public static void getVideoDuration(Context context, Uri uri, Callback cb) {
    AsyncTask.execute(
        () -> {
          try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context, uri);

            String duration =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mediaMetadataRetriever.release();

            if (duration == null) cb.handler(0L);
            else cb.handler(Long.valueOf(duration));
          } catch (Exception e) {
            cb.handler(0L);
          }
        });
  }

  /**
   * A prefix check: "video/mp4" matches, and null gives false.
   */
  public static Boolean isVideoFormat(String contentType) {
    return contentType != null && contentType.startsWith("video");
  }

  /**
   * An exact, case-sensitive comparison: "image/GIF" does not match.
   */
  public static Boolean isGifFormat(String contentType) {
    return contentType != null && contentType.equals("image/gif");
  }

  /**
   * Converts milliseconds to mm:ss, or to HH:mm:ss once there is at least one hour. 3725000 gives
   * "01:02:05" and 90000 gives "01:30". Hours are reduced modulo 24.
   */
  public static String formatDuration(Long duration) {
    if (duration == null) return "00:00";

    Long second = duration / 1000 % 60;
    Long minute = duration / (60 * 1000) % 60;
    Long hour = duration / (3600 * 1000) % 24;

    if (hour > 0) {
      return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    return String.format("%02d:%02d", minute, second);
  }

  /**
   * The extension is taken from the provider Uri string, so a path ending in abc.jpeg gives "jpeg"
   * and the MIME type image/jpeg. Every exception is logged and swallowed, so the caller gets no
   * failure signal.
   */
  public static void saveOriginalImage(Context context, String path, int contentType) {
    if (TextUtils.isEmpty(path)) return;

    MediaScanner mediaScanner = new MediaScanner(context);

    try {
      File file = new File(path);
      String type = MimeTypeMap.getFileExtensionFromUrl(uriFromFile(context, path).toString());
      // On R and later, the file is written through MediaStore. Earlier versions copy it into a
      // folder under getExternalStorageDirectory and scan the copy.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        saveFileToGallery(context, file, MimeTypeMap.getSingleton().getMimeTypeFromExtension(type), contentType);
        mediaScanner.scanFile(file.getAbsolutePath());
      } else {
        File folder = new File(getExternalStorageDirectory(context), "ShotEyes");
        // The folder is scanned only when it is first created.
        if (!folder.exists()) {
          folder.mkdirs();
          mediaScanner.scanFile(folder.getAbsolutePath());
        }

        // The copy is named by the current time in milliseconds plus the same extension.
        File imageCopyFile = new File(folder, System.currentTimeMillis() + "." + type);
        copy(path, imageCopyFile.getAbsolutePath());

        mediaScanner.scanFile(imageCopyFile.getAbsolutePath());
      }
    } catch (Exception e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * Images and GIFs go to the Images collection and 106 goes to Video, both under the Pictures
   * relative path. RELATIVE_PATH exists only from Android Q on, and the only caller shown here
   * calls this on R or later. Any other contentType leaves collection null.
   */
  public static void saveFileToGallery(Context context, File file, String fileType, int contentType)
      throws IOException {
    ContentValues values = new ContentValues();
    Uri collection = null;
    String fileName = file.getName();

    // 105: image, 108: gif image, 106: video
    if (contentType == 105 || contentType == 108) {
      values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
      values.put(MediaStore.Images.Media.MIME_TYPE, fileType);
      values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

      collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    } else if (contentType == 106) {
      values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
      values.put(MediaStore.Video.Media.MIME_TYPE, fileType);
      values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

      collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    ContentResolver contentResolver = context.getContentResolver();

    Uri uri = contentResolver.insert(collection, values);
    try {
      OutputStream outputStream = contentResolver.openOutputStream(uri);
      FileInputStream in = new FileInputStream(file);
      byte[] buf = new byte[1024];
      int len;
      // Streams the file in 1024-byte chunks until read returns -1 at the end of the file.
      while ((len = in.read(buf)) > 0) {
        outputStream.write(buf, 0, len);
      }
      outputStream.close();
      in.close();
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * A null or empty path counts as empty. File.length() returns 0 for a missing file, so a missing
   * file also counts as empty.
   */
  public static boolean isEmptyFile(String filepath) {
    if (TextUtils.isEmpty(filepath)) return true;

    File file = new File(filepath);

    return isEmptyFile(file);
  }

  public static boolean isEmptyFile(File file) {
    return file.length() == 0;
  }

  /**
   * Deletes only zero-length files. A missing path also passes the check, and delete then simply
   * has nothing to remove.
   */
  public static void removeEmptyFile(String filepath) {
    if (!TextUtils.isEmpty(filepath) && isEmptyFile(filepath)) {
      File file = new File(filepath);
      file.delete();
    }
  }

  /**
   * Reads DISPLAY_NAME and SIZE from the first row, both as strings, into a raw Map under
   * "filename" and "size". The map is empty when the query returns no cursor.
   */
  public static Map getFileInfoByUri(Context context, Uri uri) {
    Map map = new HashMap();
    Cursor returnCursor =
        context.getContentResolver().query(uri, null, null, null, null);
    if (returnCursor != null) {
      int filenameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
      returnCursor.moveToFirst();
      map.put("filename", returnCursor.getString(filenameIndex));

      int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
      returnCursor.moveToFirst();
      map.put("size", returnCursor.getString(sizeIndex));

      returnCursor.close();
    }
    return map;
  }

  /**
   * Copies into the external "Files" folder under a UUID name with the given extension. Returns an
   * empty string on any exception. A non-empty result only means copy returned normally.
   */
  public static String saveOriginalFile(Context context, Uri uri, String extension) {
    try {
      File tempDest = FileUtil.externalPath(context, "Files");
      String destPath =
          tempDest.getAbsolutePath() + "/" + java.util.UUID.randomUUID().toString() + "." + extension;

      FileUtil.copy(context, uri, destPath);

      return destPath;
    } catch (Exception e) {
      Logger.e(TAG, e);
    }

    return "";
  }

  /**
   * Above Android Q, this returns the app-specific external files root. On Q and below, it returns
   * the shared external storage root.
   */
  public static File getExternalStorageDirectory(Context context) {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
      return context.getExternalFilesDir(null);
    }
    return Environment.getExternalStorageDirectory();
  }
}
