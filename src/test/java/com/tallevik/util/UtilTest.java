/*
 * Checks the photo watermark. Util.watermark rejects a photo that cannot be decoded, and
 * FileUtil.attachWatermark places its lines relative to the picture's size. The TextCanvas shadow
 * records each drawn text and its baseline y in the static lists texts and ys.
 */
package com.tallevik.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.tallevik.MainActivity;
import com.tallevik.Start;
import com.tallevik.TextCanvas;
import com.tallevik.stubs.JsPromise;
import com.tallevik.stubs.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextCanvas.class)
public class UtilTest {
    @Test
    public void watermarkRejectsAMissingPhoto() {
        MainActivity main = Start.launch().get();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: no file, no bitmap
        JsPromise promise = new JsPromise();
        new Util(JsSide.context).watermark(JavaOnlyMap.of("path", new File(main.getCacheDir(), "none.jpg").getAbsolutePath(),
            "watermark", JavaOnlyArray.of("me")), promise);
        // A missing file gives no bitmap, so the promise is rejected with this code.
        assertEquals("FILEUTIL_MODULE_ERROR", promise.code);
    }

    @Test
    public void watermarkOnALargePhotoKeepsItsBottomMargin() {
        // Both lists are static, so draws from earlier tests are cleared first.
        TextCanvas.texts.clear();
        TextCanvas.ys.clear();
        FileUtil.attachWatermark(Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888), new String[]{"2024-05-06 08:00", "me@Hangzhou"});
        // shorter side 1500: the last line's baseline is 750 / 1500 * 60 = 30 px above the bottom
        assertEquals("me@Hangzhou", TextCanvas.texts.get(0));
        // 1500 minus 30 gives 1470, allowed to be off by half a pixel.
        assertEquals(1470f, TextCanvas.ys.get(0), 0.5f);
    }
}
