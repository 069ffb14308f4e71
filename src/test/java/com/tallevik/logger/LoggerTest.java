/*
 * Robolectric tests for the two logging modules reached through JsSide. Logger writes lines to
 * files that logs lists. LogModule keeps entries with a level and a message, and getAllLog returns
 * those after a given time.
 */
package com.tallevik.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableArray;
import com.tallevik.Start;
import com.tallevik.stubs.JsPromise;
import com.tallevik.stubs.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Test
    public void logLinesLandInTheLogFilesThatLogsLists() throws Exception {
        Start.launch();
        Logger logger = JsSide.nativeModule("Logger");
        // The line is written with level 4 and tag "js", and both must appear in the file text.
        logger.log(4, "js", "a line from JS");

        String text = "";
        // The line is not expected in the file at once, so the test polls up to 100 times at 50
        // ms. Each round it asks logs for the file list and reads the first file; an empty list
        // counts as no text yet.
        for (int i = 0; i < 100 && !text.contains("a line from JS"); i++) {
            Thread.sleep(50);
            JsPromise promise = new JsPromise();
            logger.logs(promise);
            ReadableArray files = (ReadableArray) promise.value;
            text = files.size() == 0 ? "" : new String(Files.readAllBytes(new File(files.getString(0)).toPath()));
        }
        assertTrue(text.contains("js") && text.contains("a line from JS"));
    }

    @Test
    public void getAllLogReadsBackTheLinesSinceATime() {
        Start.launch();
        LogModule logModule = JsSide.nativeModule("LogModule");
        LogModule.LogError("an old error");
        // since is one millisecond after the old error. Spinning until the clock passes it keeps
        // that entry strictly before the cutoff and every later entry after it.
        long since = System.currentTimeMillis() + 1;
        while (System.currentTimeMillis() < since) Thread.yield();
        logModule.log(3, "a warning");
        // With a throwable, the stored message is the text, " : ", then the exception's toString,
        // as the prefix check below expects.
        LogModule.LogInfo("with a cause", new IllegalStateException("cause"));

        JsPromise promise = new JsPromise();
        logModule.getAllLog(Long.toString(since), promise);
        ReadableArray logs = (ReadableArray) promise.value;
        // Entries come back in the order they were logged, with the level each call gave: 3 for
        // log(3, ...) and 4 for LogInfo.
        assertEquals("a warning", logs.getMap(0).getString("message"));
        assertEquals(3, logs.getMap(0).getInt("level"));
        assertEquals(4, logs.getMap(1).getInt("level"));
        assertTrue(logs.getMap(1).getString("message").startsWith("with a cause : java.lang.IllegalStateException: cause"));
        for (int i = 0; i < logs.size(); i++) assertTrue(!logs.getMap(i).getString("message").contains("an old error"));
    }
}
