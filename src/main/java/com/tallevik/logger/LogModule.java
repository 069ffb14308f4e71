/*
 * Bridges app logging to JavaScript. log and the static LogDebug, LogInfo, LogError and LogWarning
 * helpers forward text to Logger with a numeric level. getAllLog reads the files in the app's
 * external Logs folder back as time, level and message entries. The static helpers pass text
 * through toLogMsg, which appends a throwable's stack trace and replaces empty text with a
 * placeholder.
 */
package com.tallevik.logger;

import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.tallevik.logger.thirdparty.Logger;
import com.tallevik.logger.thirdparty.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * RN的log模块
 */


public class LogModule extends ReactContextBaseJavaModule {

    public LogModule(ReactApplicationContext context) {
        super(context);
    }


    @ReactMethod
    public void log(int level, String msg) {
        Logger.log(level, "", msg, null);
    }

    /**
     * dateTime must parse as a long. Entries stamped at or after it are returned.
     */
    @ReactMethod
    public void getAllLog(String dateTime, Promise promise) {
        try {
            File logFolder = getReactApplicationContext().getExternalFilesDir("Logs");
            List<String> files = Arrays.asList(logFolder.list());
            // Sorting then reversing visits file names from greatest to least in string order.
            // Reading stops after the first file that holds an entry older than startTime.
            Collections.sort(files);
            Collections.reverse(files);
            boolean skip = false;
            long startTime = Long.parseLong(dateTime);
            WritableArray logs = Arguments.createArray();
            for (String file :
                    files) {
                if (skip) {
                    break;
                }
                File f = new File(logFolder, file);
                InputStream is = new FileInputStream(f);
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                // lastTime restarts at startTime for each file and then follows the last parsed
                // time.
                long lastTime = startTime;
                String line = "";
                while ((line = br.readLine()) != null) {
                    try {
                        // A line is read as a 13-digit time at indexes 0 to 12, a one-digit level
                        // at index 14 and the message from index 16. A shorter line or a
                        // non-numeric field throws and is handled below.
                        long curTime = Long.parseLong(line.substring(0, 13));
                        lastTime = curTime;
                        int level = Integer.parseInt(line.substring(14, 15));
                        String message = line.substring(16);
                        if (curTime >= startTime) {
                            WritableMap log = Arguments.createMap();
                            log.putString("time", Long.toString(curTime));
                            log.putInt("level", level);
                            log.putString("message", message);
                            logs.pushMap(log);
                        } else {
                            // older entries found: finish this file, then stop at older files
                            skip = true;
                        }

                    } catch (Exception e) {
                        // A failed line is still returned at level 2 with its raw text, stamped
                        // one past the previous time. After a time of 1000, two failed lines get
                        // 1001 and 1002.
                        WritableMap log = Arguments.createMap();
                        log.putString("time", Long.toString(++lastTime));
                        log.putInt("level", 2);
                        log.putString("message", "本条日志解析失败，日志原始内容 - " + line);
                        logs.pushMap(log);
                    }
                }
                br.close();
                isr.close();
                is.close();
            }
            promise.resolve(logs);
        } catch (IOException e) {
            e.printStackTrace();
            // An I/O failure resolves with false instead of rejecting, so callers receive a
            // non-array value.
            promise.resolve(false);
        }


    }


    /**
     * Debug uses level 1; info uses 4, error 2 and warning 3.
     */
    public static void LogDebug(String msg) {
        Logger.log(1, "", toLogMsg(msg, null), null);
    }

    public static void LogDebug(String msg, Throwable tr) {
        Logger.log(1, "", toLogMsg(msg, tr), null);
    }

    public static void LogInfo(String msg) {
        Logger.log(4, "", toLogMsg(msg, null), null);
    }

    public static void LogInfo(String msg, Throwable tr) {
        Logger.log(4, "", toLogMsg(msg, tr), null);
    }

    public static void LogError(String msg) {
        Logger.log(2, "", toLogMsg(msg, null), null);
    }

    public static void LogError(String msg, Throwable tr) {
        Logger.log(2, "", toLogMsg(msg, tr), null);
    }

    public static void LogWarning(String msg) {
        Logger.log(3, "", toLogMsg(msg, null), null);
    }

    public static void LogWarning(String msg, Throwable tr) {
        Logger.log(3, "", toLogMsg(msg, tr), null);
    }


    /**
     * With both arguments, the trace follows the message after " : ". With only a throwable, the
     * trace is the whole text. Null or empty text with no throwable becomes the placeholder.
     */
    private static String toLogMsg(String msg, Throwable tr) {
        if (tr != null && msg != null) {
            msg += " : " + Utils.getStackTraceString(tr);
        }
        if (tr != null && msg == null) {
            msg = Utils.getStackTraceString(tr);
        }
        if (TextUtils.isEmpty(msg)) {
            return "Empty/NULL log message";
        }
        return msg;
    }


    @Override
    public String getName() {
        return "LogModule";
    }
}
