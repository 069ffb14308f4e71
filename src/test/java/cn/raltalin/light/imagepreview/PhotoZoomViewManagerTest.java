package cn.raltalin.light.imagepreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.github.chrisbanes.photoview.PhotoView;
import com.tallevik.MainActivity;
import com.tallevik.Start;
import com.tallevik.stubs.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhotoZoomViewManagerTest {
    private static List<ReadableMap> events(String name) {
        List<ReadableMap> bodies = new ArrayList<>();
        for (JsSide.Call call : JsSide.calls) {
            if (call.method.equals("receiveEvent") && name.equals(call.args.get(1))) bodies.add((ReadableMap) call.args.get(2));
        }
        return bodies;
    }

    private static void touch(PhotoView view, int action, long downTime, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void showsTheImageSendsTapAndEdgeAndResetsTheZoom() throws Exception {
        MainActivity activity = Start.launch().get();
        Bitmap image = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.MAGENTA);
        File file = new File(activity.getCacheDir(), "zoom.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        PhotoZoomViewManager manager = JsSide.viewManager(((ReactApplication) activity.getApplication())
            .getReactNativeHost().getReactInstanceManager(), "PhotoZoomView");
        PhotoView view = manager.createView(7, new ThemedReactContext(JsSide.context, activity),
            new ReactStylesDiffMap(JavaOnlyMap.of("source", JavaOnlyMap.of("uri", "file://" + file.getAbsolutePath()))), null, null);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(300, 300));
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("the image is shown", view.getDrawable());
        assertEquals(400, view.getDrawable().getIntrinsicWidth());
        assertEquals(300f, view.getDisplayRect().width(), 0.5f);

        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, 150, 150);
        touch(view, MotionEvent.ACTION_UP, down, 150, 150);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, events("onTap").size());

        down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, 150, 150);
        touch(view, MotionEvent.ACTION_UP, down, 150, 150);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        touch(view, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 150, 150);
        ReadableMap zoomed = events("onEdge").get(events("onEdge").size() - 1);
        assertEquals(2.5, zoomed.getDouble("scale"), 0.01);
        assertTrue(!zoomed.getBoolean("atLeft") && !zoomed.getBoolean("atRight"));
        touch(view, MotionEvent.ACTION_UP, SystemClock.uptimeMillis(), 150, 150);

        down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, 20, 150);
        touch(view, MotionEvent.ACTION_MOVE, down, 150, 150);
        touch(view, MotionEvent.ACTION_MOVE, down, 290, 150);
        touch(view, MotionEvent.ACTION_UP, down, 290, 150);
        ReadableMap dragged = events("onEdge").get(events("onEdge").size() - 1);
        assertTrue(dragged.getBoolean("atLeft") && !dragged.getBoolean("atRight"));

        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("resetZoomKey", 1)));
        assertEquals(1f, view.getScale(), 0.001f);
    }
}
