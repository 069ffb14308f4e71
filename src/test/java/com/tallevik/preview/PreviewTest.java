/*
 * Exercises the Preview native module and its light counterpart through the JS-side stubs: files
 * are written under the app's external files directory, opened with a JsPromise, and the outcome
 * is read from the promise and from the activities Robolectric recorded as started.
 * getNextStartedActivity hands back the most recently started activity first, so intents are read
 * in reverse order of the open calls.
 */
package com.tallevik.preview;

import static com.tallevik.tbs.TbsWebViewModuleTest.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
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

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    @Test
    public void openGoesToAnExternalAppWhenTbsReadsNoTypeHere() throws Exception {
        MainActivity main = Start.launch().get();
        Preview preview = JsSide.nativeModule("Preview");
        File dir = main.getExternalFilesDir(null);
        JsPromise pdf = new JsPromise(), upper = new JsPromise(), unknown = new JsPromise();
        // The Chinese name with a space checks that such a path reaches the content URI intact.
        preview.open(write(new File(dir, "周报 3.pdf"), "%PDF-1.4 report").getPath(), "Report", false, pdf);
        preview.open(write(new File(dir, "weekly report.PDF"), "%PDF-1.4 report").getPath(), "Weekly", false, upper);
        preview.open(write(new File(dir, "data"), "?").getPath(), "Data", false, unknown);

        // Popped first, so this is the intent for "weekly report.PDF", the later of the two files
        // that have an extension.
        assertEquals("application/pdf", shadowOf(main).getNextStartedActivity().getType());
        assertEquals(true, upper.value);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // Uri.decode undoes the percent-encoding of the space and the Chinese characters, so the
        // raw file name can be compared under the provider's app_files root.
        assertEquals("content://com.tallevik.provider/app_files/周报 3.pdf", Uri.decode(view.getData().toString()));
        assertEquals(true, pdf.value);
        // "data" has no extension to take a type from, so the promise is rejected.
        assertEquals("E_OPEN_FILE", unknown.code);
    }

    @Test
    public void theLightPreviewOpensNamesWithSpacesOrUpperCase() throws Exception {
        MainActivity main = Start.launch().get();
        // The light Preview is built directly on the stub React context rather than looked up by
        // name, and its open takes the extension as a separate argument, in either case.
        cn.raltalin.light.preview.Preview preview = new cn.raltalin.light.preview.Preview(JsSide.context);
        File dir = main.getExternalFilesDir(null);
        JsPromise pdf = new JsPromise(), upper = new JsPromise();
        preview.open(write(new File(dir, "周报 3.pdf"), "%PDF-1.4 report").getPath(), "pdf", false, pdf);
        preview.open(write(new File(dir, "weekly report.PDF"), "%PDF-1.4 report").getPath(), "PDF", false, upper);
        assertEquals(true, pdf.value);
        assertEquals(true, upper.value);
        // Only the newest intent is read: the one for "PDF", showing that upper case still maps to
        // application/pdf.
        assertEquals("application/pdf", shadowOf(main).getNextStartedActivity().getType());
    }

    @Test
    public void viewerShowsNotSupportedWithoutTheX5Core() throws Exception {
        MainActivity main = Start.launch().get();
        File doc = write(new File(main.getExternalFilesDir(null), "memo.doc"), "memo text");
        // the Intent PreviewUtil.open starts for a type TBS reads
        ActivityController<TbsActivity> viewer = Robolectric.buildActivity(TbsActivity.class, new Intent(main, TbsActivity.class)
            .putExtra("path", doc.getPath()).putExtra("name", "Memo").putExtra("extension", "doc")).setup();
        // Robolectric has no X5 core, so the viewer shows its not-supported layout.
        assertEquals(View.VISIBLE, viewer.get().findViewById(R.id.notSupportLayout).getVisibility());
        // Destroying the controller runs the activity's teardown before the test ends.
        viewer.destroy();
    }
}
