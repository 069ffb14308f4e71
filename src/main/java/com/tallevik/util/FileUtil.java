/*
 * Groups static helpers for the app's media files. It builds per-category folders under the cache
 * or external files directory, names new files there by random UUID, writes bitmaps as JPEG,
 * copies files and content URIs, and decodes, rotates, scales and watermarks bitmaps. Decoding
 * from a path runs resize(String, ...), which picks a sample size with calculateInSampleSize and
 * then hands the bitmap to resize(Bitmap, ...); that method applies the EXIF orientation through
 * rotate before scaling. Video helpers hand their work to FFmpeg or an AsyncTask worker and report
 * the outcome through a Callback. Calls share no state beyond the constant folder names and the
 * log tag.
 */
package com.tallevik.util;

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
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.tallevik.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

public class FileUtil {
  private static final String TAG = "fileutil";

  /**
   * Returns the cache subfolder for category and creates it if needed. A null category, or a
   * failed mkdirs, falls back to the cache root, so callers get a directory instead of an
   * exception.
   */
  public static File cachePath(Context context, String category) {
    File cachePath = context.getCacheDir();
    if (category == null)
      return cachePath;
    File result = new File(cachePath, category);
    
    if (!result.exists()) {
      if (!result.mkdirs())
        return cachePath;
    }

    return result;
  }

  /**
   * Follows the same fallback rules as cachePath, but under the app's external files root from
   * getExternalFilesDir with an empty type.
   */
  public static File externalPath(Context context, String category) {
    File externalPath = context.getExternalFilesDir("");
    if (category == null)
      return externalPath;
    File result = new File(externalPath, category);
    
    if (!result.exists()) {
      if (!result.mkdirs())
        return externalPath;
    }

    return result;
  }

  public static final String FOLDER_VIDEOS = "Videos";

  /**
   * Each call returns a new, not yet created .mp4 path in the Videos folder.
   */
  public static File generateVideoFile(Context context) {
    return generateFile(context, FOLDER_VIDEOS, "mp4");
  }

  public static final String FOLDER_IMAGES = "Images";

  public static File generateImageFile(Context context) {
    return generateImageFile(context, FOLDER_IMAGES);
  }

  public static File generateImageFile(Context context, String path) {
    return generateFile(context, path, "jpeg");
  }

  /**
   * Builds a path only; the file is not created here. The random UUID name keeps repeated calls
   * from colliding in practice.
   */
  public static File generateFile(Context context, String category, String extension) {
    File path = externalPath(context, category);

    String name = UUID.randomUUID().toString() + "." + extension;
    return new File(path, name);
  }

  public static final String FOLDER_AUDIOS = "Audios";
  public static final String FOLDER_SCREENSHOTS = "Screenshots";

  /**
   * Uses the default Images folder.
   */
  public static String saveImageToFile(Context context, Bitmap bmp, int quality) throws IOException {
    return saveImageToFile(context, bmp, quality, FOLDER_IMAGES);
  }

  /**
   * quality is the JPEG quality (0 to 100) passed to Bitmap.compress. The output is always JPEG and
   * the absolute path is returned.
   */
  public static String saveImageToFile(Context context, Bitmap bmp, int quality, String category) throws IOException {
    Logger.d(TAG, "save image to file, sub folder: " + category);
    
    File image = generateImageFile(context, category);
    Logger.d(TAG, "full path: " + image.getAbsoluteFile());

    try {
      FileOutputStream outStream = new FileOutputStream(image);
      bmp.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
      outStream.close();
    } catch (IOException e) {
      // Logs the exception and rethrows it, so callers see the failed write instead of getting a
      // path to a missing or partial file.
      Logger.e(TAG, e);
      throw e;
    }
    
    return image.getAbsolutePath();
  }

  /**
   * Copies src to dst through FileChannel.transferTo and creates or truncates dst; any IOException
   * is logged and rethrown.
   */
  public static void copy(String src, String dst) throws IOException {
    try {
      FileInputStream inputStream = new FileInputStream(src);
      FileOutputStream outputStream = new FileOutputStream(dst);
      FileChannel in = inputStream.getChannel();
      FileChannel out = outputStream.getChannel();
      in.transferTo(0, in.size(), out);
      
      inputStream.close();
      outputStream.close();
    }catch(IOException e){
      Logger.e(TAG, e);
      throw e;
    }
  }
  
  /**
   * Returns null instead of throwing when the URI cannot be opened for reading, so callers must
   * check the result.
   */
  public static AssetFileDescriptor getDescriptorFromUri(Context context, Uri uri) {
    AssetFileDescriptor fd = null;
    try {
      fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
    } catch (FileNotFoundException e) {
      Logger.e(TAG, "Copy from uri failed: file is not found or mode is not permitted", e);
    }
    
    return fd;
  }
  
  /**
   * Copies the content behind uri to dst. A null descriptor becomes an IOException, and that
   * exception, like any IOException raised during the copy, is caught below and retried through
   * backUpCopy. Other exceptions are logged and rethrown.
   */
  public static void copy(Context context, Uri uri, String dst) throws IOException {
    try (
      AssetFileDescriptor fd = getDescriptorFromUri(context, uri);
    ) {
      if (fd == null)
        throw new IOException("Copy from uri failed: open descriptor failed");
      FileInputStream inputStream = fd.createInputStream();
      FileOutputStream outputStream = new FileOutputStream(dst);
      FileChannel in = inputStream.getChannel();
      FileChannel out = outputStream.getChannel();
      in.transferTo(0, in.size(), out);

      inputStream.close();
      outputStream.close();
    } catch(IOException e) {
      Logger.e(TAG, e);
      backUpCopy(context, uri, dst);
    } catch (Exception e) {
      Logger.e(TAG, e);
      throw e;
    }
  }
  
  /**
   * Second attempt for the URI copy: it resolves uri to a filesystem path through MediaStore and
   * copies that file with copy(String, String). A null or nonexistent path is only logged, and
   * nothing is thrown.
   */
  public static void backUpCopy(Context context, Uri uri, String dst) throws IOException {
    Logger.d(TAG, "Try get file real path from media store");
    String path = getFileRealPath(context, uri);
    if(path == null || !new File(path).exists())
      Logger.e(TAG, "Get file real path failed");
    else {
      copy(path, dst);
    }
  }
  
  /**
   * Queries only the DATA column and reads it from the first row. It returns null when there is no
   * cursor or no row, and getColumnIndexOrThrow throws if the provider lacks the column.
   */
  public static String getFileRealPath(Context context, Uri contentUri) {
    String[] proj = { MediaStore.Images.Media.DATA };
    String filePath = null;

    Cursor cursor = context
      .getContentResolver()
      .query(contentUri, proj, null, null, null);
    
    if(cursor != null && cursor.moveToFirst()) {
      int column_index = cursor
              .getColumnIndexOrThrow(proj[0]);
      filePath = cursor.getString(column_index);
      Logger.d(TAG, "Get file real path done: " + filePath);
      
      cursor.close();
    }
    
    return filePath;
  }

  public static Uri uriFromFile(Context ctx, String file) {
    return uriFromFile(ctx, new File(file));
  }

  public static Uri uriFromFile(Context ctx, File image) {
    Uri imageUri;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      imageUri = FileProvider.getUriForFile(
          ctx, ctx.getPackageName() + ".provider", image);
    } else {
      imageUri = Uri.fromFile(image);
    }
    return imageUri;
  }

  /**
   * Text size and bottom margin scale with the shorter side against a 750 px reference. For a 375
   * px short side: textSize = 375/750*32 = 16, scale = 2, margin = 120; for 1500 px: 64, 0.5, 30.
   * The input bitmap is not recycled.
   */
  public static Bitmap attachWatermark(Bitmap bitmap, String[] watermark) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.WHITE);
    final int TEXT_SIZE = 32;
    final int TEXT_BOTTOM_MARGIN = 60;
    final int REFERENCE_WIDTH = 750;
    int textSize = 0;
    float scale = 0;
    // Worked case for a landscape 2000x1000 image: height 1000 gives textSize (int)(1000/750*32) =
    // 42, scale 0.75 and margin 45.
    if (bitmap.getWidth() > bitmap.getHeight()) {
      textSize = (int)((float)bitmap.getHeight() / REFERENCE_WIDTH * TEXT_SIZE);
      scale = (float) REFERENCE_WIDTH / bitmap.getHeight();
    } else {
      textSize = (int)((float)bitmap.getWidth() / REFERENCE_WIDTH * TEXT_SIZE);
      scale = (float) REFERENCE_WIDTH / bitmap.getWidth();
    }
    
    int textBottomMargin = (int) (scale * TEXT_BOTTOM_MARGIN);

    // Drawing needs a mutable bitmap, so the text goes onto an ARGB_8888 copy and the caller's
    // bitmap is left unchanged.
    Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    Canvas canvas = new Canvas(result);
    paint.setTextSize(textSize);
    paint.setShadowLayer(20, 0, 0, Color.GRAY);
    // Lines are drawn bottom-up, the last line sits closest to the bottom edge
    for (int i = watermark.length - 1; i >= 0; i--) {
      Rect bounds = new Rect();
      paint.getTextBounds(watermark[i], 0, watermark[i].length(), bounds);
      // Centers each line using its own measured bounds. The subtraction is integer division
      // before the float conversion.
      float x = (result.getWidth() - bounds.width()) / 2;
      // Each baseline climbs textSize + 10 per line above the last. For three lines with textSize
      // 16 and margin 120 on a 1000 px tall image, the baselines are 828, 854 and 880.
      float y = result.getHeight() - textBottomMargin - (textSize + 10) * (watermark.length - i - 1);
      canvas.drawText(watermark[i], x, y, paint);
    }
    
    // Copies once more and recycles the drawing copy, so the caller receives a fresh mutable
    // ARGB_8888 bitmap.
    Bitmap mutable = result.copy(Bitmap.Config.ARGB_8888, true);
    result.recycle();

    return mutable;
  }
  
  public static Bitmap resize(Bitmap image, double maxWidth, double maxHeight) {
    // Orientation 1 is the normal EXIF orientation, so no rotation is applied.
    return resize(image, maxWidth, maxHeight, 1);
  }
  
  /**
   * Takes ownership of image. If it already fits both limits, a mutable copy is returned and the
   * input recycled; rotation for EXIF values 6, 3 and 8 is applied only on the scaling path.
   */
  public static Bitmap resize(Bitmap image, double maxWidth, double maxHeight, int orientation) {
    if (image.getWidth() <= maxWidth && image.getHeight() <= maxHeight) {
      Bitmap mutable = image.copy(Bitmap.Config.ARGB_8888, true);
      image.recycle();
      return mutable;
    } else {
      // Apply the EXIF orientation before scaling
      Bitmap resized = image;
      if (orientation == 6) {
        resized = rotate(resized, 90);
        image.recycle();
      }
      if (orientation == 3) {
        resized = rotate(resized, 180);
        image.recycle();
      }
      if (orientation == 8) {
        resized = rotate(resized, 270);
        image.recycle();
      }

      double width = resized.getWidth();
      double height = resized.getHeight();
      double scaledWidth = width;
      double scaledHeight = height;
      // The width clamps first and the height second, each keeping the aspect ratio. For 4000x3000
      // with 1000x1000 limits the width step gives 1000x750, which already fits. For 3000x4000 it
      // gives 1000x1333.3, then the height clamps to 1000 and the width becomes 750.
      if (maxWidth < width) {
        scaledWidth = maxWidth;
        scaledHeight = (scaledWidth / width) * height;
      }

      if (maxHeight < scaledHeight) {
        scaledHeight = maxHeight;
        scaledWidth = (scaledHeight / height) * width;
      }

      // The int casts truncate, so a computed 749.99 becomes 749.
      Bitmap scaledBitmap = Bitmap.createScaledBitmap(resized, (int) scaledWidth, (int) scaledHeight, true);
      // createScaledBitmap can return the same object when the size is unchanged, so the source is
      // recycled only when the dimensions differ.
      if (scaledWidth != width || scaledHeight != height)
        resized.recycle();
      return scaledBitmap;
    }
  }

  /**
   * Decodes in two passes: first the bounds only, to choose a power-of-two inSampleSize, then the
   * sampled pixels, which go through resize(Bitmap, ...) with the given orientation. Returns null
   * if decoding fails.
   */
  public static Bitmap resize(String uri, double maxWidth, double maxHeight, int orientation) {
    String url = Uri.parse(uri).getPath();

    // Decode image size
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(url, options);

    options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
  
    options.inJustDecodeBounds = false;

    Bitmap image = BitmapFactory.decodeFile(url, options);

    if (image == null)
      return null;

    int oldWidth = image.getWidth();
    int oldHeight = image.getHeight();

    Bitmap resized = resize(image, maxWidth, maxHeight, orientation);
  
    // resize(Bitmap, ...) may already have recycled image, so the isRecycled check avoids
    // recycling it a second time.
    if ((maxWidth != oldWidth || maxHeight != oldHeight) && !image.isRecycled())
      image.recycle();

    return resized;
  }

  /**
   * Doubles a power-of-two sample size while the halved image stays at or above both limits. For
   * 4000x3000 and max 1000x1000: halfHeight=1500, halfWidth=2000, giving 2. The decode is
   * 2000x1500, and resize then scales it down.
   */
  public static int calculateInSampleSize(BitmapFactory.Options o, double maxWidth, double maxHeight) {
    int height = o.outHeight;
    int width = o.outWidth;

    int sampleSize = 1;
    // Images already within both limits keep a sample size of 1.
    if (height > maxHeight || width > maxWidth) {
      int halfHeight = height / 2;
      int halfWidth = width / 2;
      while ((halfHeight / sampleSize) >= maxHeight
        && (halfWidth / sampleSize) >= maxWidth) {
          sampleSize *= 2;
      }
    }

    return sampleSize;
  }

  /**
   * Returns the sync frame closest to time 0 of the video; MediaMetadataRetriever yields null when
   * no frame can be read.
   */
  public static Bitmap thumbnail(String uri) {
    MediaMetadataRetriever media = new MediaMetadataRetriever();
    media.setDataSource(uri);
    return media.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
  }

  public static HashMap<String, Object> getExif(String uri) throws IOException {
    return getExif(uri, null);
  }

  /**
   * Collects "time", "orientation" and, when GPS data exists, "lat" and "long". "time" takes the
   * EXIF DateTime reformatted by DateUtil, otherwise the time argument, otherwise the file's
   * last-modified time as yyyy-MM-dd HH:mm:ss.
   */
  public static HashMap<String, Object> getExif(String uri, String time) throws IOException {
    HashMap<String, Object> data = new HashMap<String, Object>();
    ExifInterface exifInterface;
    try {
      exifInterface = new ExifInterface(uri);
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
      // File.lastModified returns 0 for a missing file, which formats as the epoch in the default
      // time zone.
      String date = sdf.format(new Date(new File(uri).lastModified()));

      String t = time != null ? time : date; 
      if (exifInterface.getAttribute(ExifInterface.TAG_DATETIME) != null) {
        t = new DateUtil().formatDate(exifInterface.getAttribute(ExifInterface.TAG_DATETIME));
      }
      data.put("time", t);
      Logger.d(TAG, t);
    } catch (IOException e) {
      Logger.e(TAG, e);
      throw e;
    }

    // Defaults to 0 when the orientation tag is absent, so resize then applies no rotation.
    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
    data.put("orientation", orientation);
    Logger.d(TAG, orientation);

    double latLong[] = exifInterface.getLatLong();
    if (latLong != null && latLong.length > 1) {
      data.put("lat", latLong[0]);
      data.put("long", latLong[1]);
      Logger.d(TAG, latLong);
    }

    return data;
  }

  /**
   * Returns a new rotated bitmap and leaves the input for the caller to recycle, as resize does.
   */
  public static Bitmap rotate(Bitmap bitmap, float angle) {
    Matrix matrix = new Matrix();
    matrix.postRotate(angle);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }

  public static void compressVideo(String input, String output, Callback callback) {
    // Encodes to H.264 with the ultrafast preset at CRF 30 and scales to 960 px high; a width of
    // -1 keeps the aspect ratio.
    String[] command = {"-i", input, "-vcodec", "libx264", "-preset", "ultrafast", "-crf", "30", "-vf", "scale=-1:960", output};
    Logger.d(TAG, "compress start - " + input);
    // The callback gets true only for RETURN_CODE_SUCCESS, and false for any other return code.
    FFmpeg.executeAsync(command, (executionId, returnCode) -> {
      if (returnCode == RETURN_CODE_SUCCESS) {
        Logger.d(TAG, String.format("compress done - %s", output));
        callback.handler(true);
      } else {
        Logger.e(TAG, "Async command execution failed with returnCode=" + returnCode);
        callback.handler(false);
      }
    });
  }

  /**
   * Reads the duration in milliseconds on an AsyncTask worker and passes it to callback as a Long;
   * a missing key or any exception yields 0L.
   */
  public static void getVideoDuration(Context ctx, Uri uri, Callback callback) {
    AsyncTask.execute(() -> {
      try {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(ctx, uri);
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        retriever.release();
        if (time == null) {
          callback.handler(0L);
        } else {
          Long duration = Long.valueOf(time);
          callback.handler(duration);
        }
      } catch (Exception e) {
        callback.handler(0L);
      }
    });
  }

  /**
   * Matches any MIME type starting with "video", for example video/mp4; null gives false.
   */
  public static Boolean isVideoFormat(String mime) {
    return mime != null && mime.startsWith("video");
  }

  public static Boolean isGifFormat(String mime) {
    return mime != null && mime.equals("image/gif");
  }

  /**
   * Formats milliseconds as mm:ss, or as HH:mm:ss from one hour up; hours wrap at 24. For example,
   * 3725000 gives 01:02:05 and 65000 gives 01:05.
   */
  public static String formatDuration(Long duration) {
    if (duration == null) {
      return "00:00";
    }

    Long s = (duration / 1000) % 60;
    Long m = (duration / (1000 * 60)) % 60;
    Long h = (duration / (1000 * 60 * 60)) % 24;
    if (h > 0) {
      return String.format("%02d:%02d:%02d", h, m, s);
    } else {
      return String.format("%02d:%02d", m, s);
    }
  }

  /**
   * Copies the image into a fixed folder under external storage, named by current milliseconds
   * plus the original extension. MediaScanner indexes the folder when it is created, and the new
   * file. Any failure is only logged.
   */
  public static void saveOriginalImage(Context ctx, String path) {
    if (TextUtils.isEmpty(path)) return;

    MediaScanner scanner = new MediaScanner(ctx);
    try {
      File rootPath = new File(android.os.Environment.getExternalStorageDirectory(), "ShotEyes");
      if (!rootPath.exists()) {
        rootPath.mkdirs();
        scanner.scanFile(rootPath.getAbsolutePath());
      }
      // The extension comes from the URI string that uriFromFile builds, so it follows the file's
      // own name.
      String ext = MimeTypeMap.getFileExtensionFromUrl(FileUtil.uriFromFile(ctx, path).toString());
      File file = new File(rootPath, System.currentTimeMillis() + "." + ext);
      copy(path, file.getAbsolutePath());
      scanner.scanFile(file.getAbsolutePath());
    } catch (Exception e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * A null or empty path counts as empty. File.length returns 0 for a missing file, so a
   * nonexistent file also counts as empty.
   */
  public static boolean isEmptyFile(String path) {
    if (TextUtils.isEmpty(path)) return true;
    return isEmptyFile(new File(path));
  }

  public static boolean isEmptyFile(File file) {
    return file.length() == 0L;
  }

  /**
   * Deletes the file only when its length is 0; the delete result is ignored.
   */
  public static void removeEmptyFile(String path) {
    if (TextUtils.isEmpty(path)) return;
    if (isEmptyFile(path)) {
      File file = new File(path);
      file.delete();
    }
  }
};
