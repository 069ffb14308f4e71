package com.tallevik.logger.thirdparty;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The RN log (LogModule): one file a day in the app's external "Logs" folder, named by date so
 * that names sort by time, one line an entry: 13-digit milliseconds, the level, the message.
 * Levels: 1 debug, 2 error, 3 warn, 4 info.
 */
public final class Logger {
    private static File folder;

    private Logger() {
    }

    public static void init(Context context) {
        folder = context.getExternalFilesDir("Logs");
    }

    public static synchronized void log(int level, String tag, String msg, Throwable tr) {
        if (tr != null) msg = msg + " : " + Utils.getStackTraceString(tr);
        long now = System.currentTimeMillis();
        Log.println(level == 2 ? Log.ERROR : level == 3 ? Log.WARN : level == 4 ? Log.INFO : Log.DEBUG, tag, msg);
        if (folder == null) return;
        File file = new File(folder, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now)) + ".log");
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(now + " " + level + " " + msg + "\n");
        } catch (IOException e) {
            Log.e("logger", "can't write the log", e);
        }
    }
}
