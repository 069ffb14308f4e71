/*
 * Robolectric tests of the AliOss module against a local OssServer that serves the bucket
 * "photos". Each test writes a random file of a chosen size to the cache directory and uploads it
 * under key "a/<name>". The upload takes its STS credentials from the server's "/sts/<bucket>"
 * path. Results come from awaiting the JsPromise, and progress is read from the
 * "alioss-upload-progress" and "alioss-download-progress" events. A fresh server is created before
 * each test and stopped after it.
 */
package cn.raltalin.light.oss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.raltalin.light.util.event.EventSender;

import com.facebook.react.bridge.ReadableMap;
import com.tallevik.Start;
import com.tallevik.stubs.JsPromise;
import com.tallevik.stubs.JsSide;
import com.tallevik.stubs.OssServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AliOssTest {
    private OssServer server;
    private AliOss oss;

    @Before
    public void start() throws Exception {
        server = new OssServer("photos");
        Start.launch();
        ((EventSender) JsSide.nativeModule("EventSender")).ready();
        oss = JsSide.nativeModule("AliOss");
    }

    @After
    public void stop() {
        server.stop();
    }

    private File file(int size) throws Exception {
        byte[] bytes = new byte[size];
        // The Random is seeded with the size, so a given size always yields the same bytes in the
        // same file "report-<size>".
        new Random(size).nextBytes(bytes);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report-" + size);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private JsPromise upload(File file, String stsBucket) {
        JsPromise promise = new JsPromise();
        // The bucket named in the STS path decides which credentials the server returns; an
        // unknown bucket is used to provoke the error case.
        oss.upload("a/" + file.getName(), file.getPath(), "photos", server.url(), server.url() + "/sts/" + stsBucket,
            "application/octet-stream", file.getName(), promise);
        return promise;
    }

    @Test
    public void uploadThenDownloadReturnsTheSameBytesWithProgress() throws Exception {
        File file = file(100_000);
        assertEquals(true, upload(file, "photos").await(20).value);
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertArrayEquals(bytes, server.object("photos", "a/" + file.getName()));

        JsPromise download = new JsPromise();
        String dest = new File(file.getParent(), "copy").getPath();
        // The ".bin" argument is appended to the destination path, so the copy lands at
        // "copy.bin".
        oss.download("a/" + file.getName(), dest, "photos", server.url(), server.url() + "/sts/photos", ".bin", download);
        assertEquals(true, download.await(20).value);
        assertArrayEquals(bytes, Files.readAllBytes(new File(dest + ".bin").toPath()));

        List<Object> up = JsSide.events("alioss-upload-progress");
        // The last upload progress event must report all 100,000 bytes; the last download event
        // must report the same total and expected total.
        assertEquals(100_000.0, ((ReadableMap) up.get(up.size() - 1)).getDouble("bytes"), 0);
        List<Object> down = JsSide.events("alioss-download-progress");
        ReadableMap last = (ReadableMap) down.get(down.size() - 1);
        assertEquals(100_000.0, last.getDouble("totalBytes"), 0);
        assertEquals(100_000.0, last.getDouble("totalBytesExpected"), 0);
    }

    @Test
    public void cancelStopsTheUpload() throws Exception {
        // 8,000,000 bytes keeps the upload running long enough for the cancel to arrive
        // mid-transfer.
        File file = file(8_000_000);
        JsPromise upload = upload(file, "photos");
        while (JsSide.events("alioss-upload-progress").isEmpty() && !upload.isSettled()) Thread.sleep(1);
        oss.cancel("upload", new JsPromise());

        assertEquals("CANCEL_ERROR", upload.await(20).code);
        // A cancelled upload must leave no object on the server.
        assertNull(server.object("photos", "a/" + file.getName()));
    }

    @Test
    public void stsErrorRejectsAsNetworkError() throws Exception {
        JsPromise upload = upload(file(10), "unknown-bucket");
        assertEquals("NETWORK_ERROR", upload.await(20).code);
        // The server's NoSuchBucket reply must appear inside the NETWORK_ERROR message.
        assertTrue(upload.message, upload.message.contains("NoSuchBucket"));
    }
}
