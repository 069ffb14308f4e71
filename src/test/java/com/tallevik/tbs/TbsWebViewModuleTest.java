/*
 * Tests TbsWebViewModule, which takes a Base64-encoded path from JS. Types TBS cannot render here
 * go to an external app through a content URI. The TbsWebViewActivity viewer renames the file
 * while it is open and restores the name on close. The write helper is shared with PreviewTest,
 * and started activities are read back from Robolectric newest first.
 */
package com.tallevik.tbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.tallevik.MainActivity;
import com.tallevik.R;
import com.tallevik.Start;
import com.tallevik.stubs.JsPromise;
import com.tallevik.stubs.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TbsWebViewModuleTest {
    /**
     * Writes the text as UTF-8 and closes the stream before returning the same File, so calls can
     * be nested inside open(...).
     */
    public static File write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(text.getBytes(StandardCharsets.UTF_8)); }
        return file;
    }

    /** JS sends the file's path Base64-encoded. */
    private static void open(File file, JsPromise promise) {
        ((TbsWebViewModule) JsSide.nativeModule("TbsWebViewModule"))
            .open(Base64.encodeToString(file.getPath().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), promise);
    }

    @Test
    public void documentsGoToAnExternalAppWhenTbsReadsNoTypeHere() throws Exception {
        MainActivity main = Start.launch().get();
        File dir = main.getExternalFilesDir(null);
        JsPromise pdf = new JsPromise(), doc = new JsPromise(), video = new JsPromise(), unknown = new JsPromise();
        open(write(new File(dir, "report.pdf"), "%PDF-1.4 report"), pdf);
        open(write(new File(dir, "memo.doc"), "memo text"), doc);
        open(write(new File(dir, "clip.mp4"), "video"), video);
        open(write(new File(dir, "data.zzq"), "?"), unknown);

        // Robolectric returns the newest started activity first, so the memo intent, opened after
        // the report, comes out first.
        Intent last = shadowOf(main).getNextStartedActivity(), first = shadowOf(main).getNextStartedActivity();
        assertEquals("application/pdf", first.getType());
        // The URI is the provider authority and the app_files root followed by the file name.
        assertEquals("content://com.tallevik.provider/app_files/report.pdf", first.getData().toString());
        assertEquals("application/msword", last.getType());
        assertEquals("content://com.tallevik.provider/app_files/memo.doc", last.getData().toString());
        assertEquals("ok", pdf.value);
        assertEquals("ok", doc.value);
        // no X5 core here, so no TBS video player
        assertEquals("E_FAILED_TO_VIEW_FILE", video.code);
        // ".zzq" maps to no known MIME type, which gives this code rather than a view failure.
        assertEquals("MIME_TYPE_ERROR", unknown.code);
    }

    @Test
    public void aDocumentNoAppViewsIsRejected() throws Exception {
        MainActivity main = Start.launch().get();
        // checkActivities(true) makes Robolectric throw when no activity resolves an intent, as on
        // a phone with no PDF app, and the module turns that into a rejection.
        shadowOf(main.getApplication()).checkActivities(true);
        JsPromise pdf = new JsPromise();
        open(write(new File(main.getExternalFilesDir(null), "report.pdf"), "%PDF-1.4 report"), pdf);
        assertEquals("E_FAILED_TO_VIEW_FILE", pdf.code);
    }

    @Test
    public void viewerRenamesTheFileWhileOpenAndBackOnClose() throws Exception {
        MainActivity main = Start.launch().get();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        File pdf = write(new File(main.getExternalFilesDir(null), "report.pdf"), "%PDF-1.4 report");
        File missing = new File(main.getExternalFilesDir(null), "gone.doc");
        // the Intent open() starts for a type TBS reads
        ActivityController<TbsWebViewActivity> viewer = Robolectric.buildActivity(TbsWebViewActivity.class,
            new Intent(main, TbsWebViewActivity.class).putExtra("path", pdf.getPath()).putExtra("extension", "pdf")).setup();
        // A second viewer points at a file that was never written, to check that closing it
        // creates nothing.
        ActivityController<TbsWebViewActivity> none = Robolectric.buildActivity(TbsWebViewActivity.class,
            new Intent(main, TbsWebViewActivity.class).putExtra("path", missing.getPath()).putExtra("extension", "doc")).setup();
        // Idling lets work that the viewers posted during setup run before the files are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(pdf.exists());
        // While the viewer is open, the file sits at its path with the extension appended again,
        // here report.pdf.pdf.
        assertTrue(new File(pdf.getPath() + ".pdf").exists());
        assertEquals(View.VISIBLE, viewer.get().findViewById(R.id.notSupportLayout).getVisibility());
        assertEquals(View.VISIBLE, none.get().findViewById(R.id.notSupportLayout).getVisibility());
        viewer.destroy();
        none.destroy();
        // Destroying the viewer renames the file back to its original path.
        assertTrue(pdf.exists());
        // For the missing file, neither the original path nor the renamed one may exist after
        // close.
        assertFalse(missing.exists() || new File(missing.getPath() + ".doc").exists());
    }
}
