/*
 * Drives the bundle update end to end against a local HTTP server. serve builds a zip holding a JS
 * bundle and returns its MD5. update calls the module as JS does, then runs the UpdateService it
 * starts until the service stops itself. checkNew and getJSBundlePath then show whether the bundle
 * was accepted. Accepted bundles land under the Bundles external files directory, in a folder per
 * app version and bundle version.
 */
package com.tallevik.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tallevik.MainActivity;
import com.tallevik.MainApplication;
import com.tallevik.Start;
import com.tallevik.stubs.JsPromise;
import com.tallevik.stubs.JsSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UpdateModuleTest {
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private UpdateModule update;
    private File bundles;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which update() reads back from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        controller = Start.launch();
        update = JsSide.nativeModule("UpdateModule");
        bundles = controller.get().getExternalFilesDir("Bundles");
    }

    @After
    public void stop() {
        // A zero delay stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private String serve(String name, int bundleSize) throws Exception {
        // Integer.MAX_VALUE keeps the whole zip.
        return serve(name, bundleSize, Integer.MAX_VALUE);
    }

    /** Serves a zip (its first bytes only, if fewer) holding android/index.android.bundle of the given size; returns its MD5. */
    private String serve(String name, int bundleSize, int bytesKept) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("android/index.android.bundle"));
            byte[] js = new byte[bundleSize];
            // Seeding with the size gives the same bytes on every run, and random bytes barely
            // compress, so the zip stays about as large as the bundle.
            new Random(bundleSize).nextBytes(js);
            zip.write(js);
        }
        // Cutting the body here simulates a truncated download, and the MD5 below is taken of the
        // cut body, so the checksum still matches it.
        byte[] body = Arrays.copyOf(bytes.toByteArray(), Math.min(bytes.size(), bytesKept));
        server.createContext("/" + name, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        // %032x pads the digest to 32 hex digits, keeping the leading zeros that BigInteger drops.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
    }

    /** update() as JS calls it, then the service it starts, until the download task ends. */
    private void update(String name, String ver, String md5) throws Exception {
        JsPromise promise = new JsPromise();
        update.update("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name, ver, md5, promise);
        // The promise resolves once the work is handed off; the download itself runs in the
        // service.
        assertEquals("done", promise.value);
        Intent started = shadowOf(controller.get().getApplication()).getNextStartedService();
        // Robolectric does not run started services on its own, so the service is built from the
        // recorded intent and given the start command by hand.
        UpdateService service = Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1).get();
        // Polls up to 250 times at 20 ms each, about 5 s, idling the main looper every round so
        // that callbacks posted by the download reach the service.
        for (int i = 0; i < 250 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private boolean done(String ver) {
        // An installed bundle is a folder named after its version inside the app-version folder.
        return new File(bundles, MainApplication.getVersion() + "/" + ver).exists();
    }

    private String checkNew(String current) {
        JsPromise promise = new JsPromise();
        update.checkNew(current, promise);
        return (String) promise.value;
    }

    @Test
    public void aDownloadedBundleIsOfferedLoadedAndRestarted() throws Exception {
        update("0102.zip", "0102", serve("0102.zip", 4096));
        assertEquals("0102", checkNew("0101"));
        // Nothing newer than the installed 0102 is offered, shown as an empty string.
        assertEquals("", checkNew("0102"));
        String path = MainApplication.getJSBundlePath(controller.get());
        assertEquals(new File(bundles, MainApplication.getVersion() + "/0102/android/index.android.bundle").getAbsolutePath(), path);

        Object before = JsSide.context;
        // Before the restart, JS still runs the bundle packaged in the assets.
        assertTrue(JsSide.bundle.startsWith("assets://"));
        JsPromise restart = new JsPromise();
        update.restartApp(restart);
        assertEquals(true, restart.value);
        // The restart is posted to the main looper, so the new context exists only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("JS runs on a new React context", JsSide.context != before);
        assertEquals(path, JsSide.bundle);
    }

    @Test
    public void aWrongMd5OrATinyBundleIsNotOffered() throws Exception {
        serve("bad.zip", 4096);
        // The checksum given here is not the one serve returned, and the rejected download must
        // leave no 0201.download file behind.
        update("bad.zip", "0201", "00000000000000000000000000000000");
        assertFalse(new File(bundles, "0201.download").exists());
        // A 100-byte bundle with a correct checksum is still not installed.
        update("tiny.zip", "0202", serve("tiny.zip", 100));
        assertFalse(done("0202"));
        assertEquals("", checkNew("0000"));
        // With nothing accepted, the app keeps loading the packaged bundle.
        assertTrue(MainApplication.getJSBundlePath(controller.get()).startsWith("assets://"));
    }

    @Test
    public void aZipCutShortIsNotOffered() throws Exception {
        // An 8192-byte bundle is zipped and cut to its first 4096 bytes; the checksum matches the
        // cut body, so only the broken zip can cause the rejection.
        update("cut.zip", "0301", serve("cut.zip", 8192, 4096));
        assertFalse(done("0301"));
        assertFalse(new File(bundles, "0301.download").exists());
        assertEquals("", checkNew("0000"));
    }
}
