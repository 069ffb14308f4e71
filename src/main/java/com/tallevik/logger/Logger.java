/*
 * Sets up XLog to write to logcat and to date-named log files, provides static tag-based d/i/w/e
 * helpers for native code, and lets JS write log lines and list log files. initLogger must run
 * first: it sets the static folderPath that logs reads, and it initialises XLog for every helper.
 * The e helpers also send their message or throwable to Sentry.
 */
package com.tallevik.logger;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.ClassicFlattener;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.NeverBackupStrategy;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;

import io.sentry.Sentry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Logger extends ReactContextBaseJavaModule {
  /**
   * 2592000000 ms is 30 days, so this is 15 days; the clean strategy removes log files not
   * modified for longer than that.
   */
  private static final long MAX_TIME = 2592000000L / 2;
  private static final String TAG = "logger";
  /**
   * Set by initLogger and null until then.
   */
  private static String folderPath;

  public Logger(@Nullable ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @NonNull
  @Override
  public String getName() {
    return "Logger";
  }

  @ReactMethod
  public void log(int level, String tag, String text) {
    // level is passed straight to XLog as its numeric log level.
    XLog.tag(tag).log(level, text);
  }

  @ReactMethod
  public void logs(final Promise promise) {
    WritableArray result = Arguments.createArray();

    // listFiles returns null when the folder is missing or is not a directory; JS then gets an
    // empty array.
    File[] files = new File(folderPath).listFiles();

    if (files == null) {
      promise.resolve(result);
      return;
    }

    List<String> filePaths = new ArrayList<>();

    // Lists every entry's absolute path, unfiltered and in listFiles order.
    for (File file : files) {
      filePaths.add(file.getAbsolutePath());
    }

    for (String filePath : filePaths) {
      result.pushString(filePath);
    }

    promise.resolve(result);
  }

  public static void initLogger(Context context) {
    folderPath = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/logs";

    // One file per date-generated name; files are never backed up, are cleaned after MAX_TIME, and
    // lines use the classic format.
    Printer filePrinter = new FilePrinter
      .Builder(folderPath)
      .fileNameGenerator(new DateFileNameGenerator())
      .backupStrategy(new NeverBackupStrategy())
      .cleanStrategy(new FileLastModifiedCleanStrategy(MAX_TIME))
      .flattener(new ClassicFlattener())
      .build();

    LogConfiguration config = new LogConfiguration
      .Builder()
      .logLevel(LogLevel.DEBUG)
      .build();

    // Every log line goes to both logcat and the file printer.
    XLog.init(config, new AndroidPrinter(), filePrinter);

    XLog.tag(TAG).d("Log folder path: " + folderPath);
  }

  public static void d(String tag, Object object) {
    XLog.tag(tag).d(object);
  }

  public static void d(String tag, Object[] args) {
    XLog.tag(tag).d(args);
  }

  public static void d(String tag, String format, Object... args) {
    XLog.tag(tag).d(format,  args);
  }

  /**
   * A call with only a tag and a String resolves here, not to the varargs or Object overloads,
   * because Java prefers the non-varargs, most specific match.
   */
  public static void d(String tag, String message) {
    XLog.tag(tag).d(message);
  }

  public static void d(String tag, String message, Throwable tr) {
    XLog.tag(tag).d(message, tr);
  }

  public static void i(String tag, Object object) {
    XLog.tag(tag).i(object);
  }

  public static void i(String tag, Object[] args) {
    XLog.tag(tag).i(args);
  }

  public static void i(String tag, String format, Object... args) {
    XLog.tag(tag).i(format, args);
  }

  public static void i(String tag, String message) {
    XLog.tag(tag).i(message);
  }

  public static void i(String tag, String message, Throwable tr) {
    XLog.tag(tag).i(message, tr);
  }

  public static void w(String tag, Object object) {
    XLog.tag(tag).w(object);
  }

  public static void w(String tag, Object[] args) {
    XLog.tag(tag).w(args);
  }

  public static void w(String tag, String format, Object... args) {
    XLog.tag(tag).w(format, args);
  }

  public static void w(String tag, String message) {
    XLog.tag(tag).w(message);
  }

  public static void w(String tag, String message, Throwable tr) {
    XLog.tag(tag).w(message, tr);
  }

  public static void e(String tag, Object object) {
    XLog.tag(tag).e(object);

    // A String is sent twice, here and again below. A Throwable is sent both as an exception and
    // as its toString message.
    if (object instanceof String) {
      Sentry.captureMessage((String) object);
    }

    if (object instanceof Throwable) {
      Sentry.captureException((Throwable) object);
    }

    Sentry.captureMessage(object.toString());
  }

  public static void e(String tag, Object[] args) {
    XLog.tag(tag).e(args);

    // deepToString also renders nested arrays, for example [1, [2, 3]].
    Sentry.captureMessage(Arrays.deepToString(args));
  }

  public static void e(String tag, String format, Object... args) {
    XLog.tag(tag).e(format, args);

    Sentry.captureMessage(formatArgs(format, args));
  }

  public static void e(String tag, String message) {
    XLog.tag(tag).e(message);

    Sentry.captureMessage(message);
  }

  public static void e(String tag, String message, Throwable tr) {
    XLog.tag(tag).e(message, tr);

    // Only the throwable goes to Sentry; message is logged locally.
    Sentry.captureException(tr);
  }

  /**
   * With a format, returns String.format's result. Without one, joins the args with ", ", so
   * (null, 1, "a") gives "1, a".
   */
  private static String formatArgs(String format, Object... args) {
    if (format != null) {
      return String.format(format, args);
    } else {
      StringBuilder builder = new StringBuilder();
      for (int i = 0, n = args.length; i < n; i++) {
        if (i != 0) builder.append(", ");
        builder.append(args[i]);
      }
      return builder.toString();
    }
  }
}
