package com.tallevik.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.tallevik.MainActivity;
import com.tallevik.Start;
import com.tallevik.stubs.JsPromise;
import com.tallevik.stubs.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoUtilModuleTest {
    @Test
    public void thumbnailSavesTheFirstFrameAndOpenHandsTheVideoOn() throws Exception {
        MainActivity activity = Start.launch().get();
        VideoUtilModule videos = JsSide.nativeModule("VideoUtilModule");
        File video = new File(activity.getExternalFilesDir("Videos"), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // The content is 1024 zero bytes; the file only has to exist, since the frame comes
            // from the shadow.
            out.write(new byte[1024]);
        }
        // the phone's decoder gives the clip's first frame
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // Registered at time 0 for this path, so a lookup of the first frame returns the red 64 x
        // 48 bitmap.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, frame);

        JsPromise thumbnail = new JsPromise();
        videos.thumbnail("file://" + video.getPath(), thumbnail);
        String jpeg = (String) thumbnail.value;
        assertTrue(jpeg, jpeg.matches("file://.*/Pictures/image-[-0-9a-f]+\\.jpg"));
        assertEquals(48, BitmapFactory.decodeFile(jpeg.substring(7)).getHeight());

        JsPromise missing = new JsPromise();
        videos.thumbnail("file:///sdcard/none.mp4", missing);
        // No frame is registered for this path, so no thumbnail is made and the promise is
        // rejected.
        assertEquals("E_MAKE_FAILED", missing.code);

        JsPromise open = new JsPromise();
        videos.open(video.getPath(), open);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals("content://com.tallevik.provider", view.getData().toString().substring(0, 31));
        assertEquals("ok", open.value);
    }
}
