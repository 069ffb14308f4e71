/*
 * Checks that DocViewModule opens a file by starting an ACTION_VIEW intent with a FileProvider
 * content uri and a MIME type taken from the file's extension. It also checks that the call
 * rejects with MIME_TYPE_ERROR when the extension has no known type or no activity can view the
 * file.
 */
package com.tallevik.docviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tallevik.MainActivity;
import com.tallevik.Start;
import com.tallevik.stubs.JsPromise;
import com.tallevik.stubs.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DocViewModuleTest {
    @Test
    public void openHandsTheFileToAViewerByItsMimeType() throws Exception {
        MainActivity main = Start.launch().get();
        DocViewModule module = JsSide.nativeModule("DocViewModule");
        File pdf = new File(main.getExternalFilesDir(null), "report.pdf");
        pdf.createNewFile();
        JsPromise opened = new JsPromise(), unknown = new JsPromise();
        module.open("file://" + pdf.getPath(), opened);
        // The .zzq extension has no MIME type, so this call rejects and starts nothing.
        module.open(pdf.getPath() + ".zzq", unknown);

        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // A file in the external files dir maps to the provider's app_files root.
        assertEquals("content://com.tallevik.provider/app_files/report.pdf", view.getData().toString());
        // A successful open resolves with ok.
        assertEquals("ok", opened.value);
        assertEquals("MIME_TYPE_ERROR", unknown.code);
    }

    @Test
    public void openRejectsWhenNoAppViewsTheType() throws Exception {
        MainActivity main = Start.launch().get();
        // With activity checking on, Robolectric fails startActivity when no activity resolves the
        // intent, and none is registered here.
        shadowOf(main.getApplication()).checkActivities(true);
        File pdf = new File(main.getExternalFilesDir(null), "report.pdf");
        pdf.createNewFile();
        JsPromise promise = new JsPromise();
        ((DocViewModule) JsSide.nativeModule("DocViewModule")).open(pdf.getPath(), promise);
        // A failed start rejects with the same code as an unknown type.
        assertEquals("MIME_TYPE_ERROR", promise.code);
    }
}
