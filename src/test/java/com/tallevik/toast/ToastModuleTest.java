/*
 * Calls ToastModule.show as JS would and inspects the toast that Robolectric captured. The text is
 * found in the custom view's rn_toast_text, the duration argument 1 comes out as LENGTH_LONG, the
 * offset argument 100 comes out as a y offset of 70, and the promise resolves.
 */
package com.tallevik.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import android.widget.Toast;

import com.tallevik.R;
import com.tallevik.Start;
import com.tallevik.stubs.JsPromise;
import com.tallevik.stubs.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastModuleTest {
    @Test
    public void showDisplaysTheTextAboveTheBottom() {
        // The returned controller is not needed here; launching is done only so JsSide can look up
        // the module.
        Start.launch();
        ToastModule module = JsSide.nativeModule("ToastModule");
        JsPromise promise = new JsPromise();
        module.show("已保存", 1, 100, promise);

        Toast toast = ShadowToast.getLatestToast();
        assertEquals("已保存", ((TextView) toast.getView().findViewById(R.id.rn_toast_text)).getText().toString());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals(70, toast.getYOffset());
        assertTrue(promise.resolved);
    }
}
