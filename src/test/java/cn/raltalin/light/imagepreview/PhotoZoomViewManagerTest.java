/*
 * Robolectric tests for PhotoZoomViewManager that build views from React props, attach them at
 * 300x300 in the activity's content view and drive them with touches and prop updates. Each test
 * pumps the main looper by hand, so loading and gesture callbacks only run inside the
 * sleep-and-idle loops. Results are read back from JsSide.calls through events(), which keeps the
 * order in which events were sent.
 */
package cn.raltalin.light.imagepreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PhotoZoomViewManagerTest {
    /**
     * Scans every recorded call in order, so the list runs oldest first and callers take the last
     * element for the latest state; a receiveEvent call holds the event name at argument 1 and its
     * body at argument 2.
     */
    private static List<ReadableMap> events(String name) {
        List<ReadableMap> bodies = new ArrayList<>();
        for (JsSide.Call call : JsSide.calls) {
            if (call.method.equals("receiveEvent") && name.equals(call.args.get(1))) bodies.add((ReadableMap) call.args.get(2));
        }
        return bodies;
    }

    private static void touch(PhotoView view, int action, long downTime, float x, float y) {
        // Uses the given downTime and the current uptime as event time with no meta state; giving
        // DOWN and UP the same downTime makes them one gesture, and recycling after dispatch
        // returns the event to the pool.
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
        // Up to 200 rounds of 20 ms, about 4 s: the sleep lets background loading run and the idle
        // runs whatever it posts back to the main thread.
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("the image is shown", view.getDrawable());
        // An intrinsic width of 400 shows the image was decoded at its full size, not scaled down.
        assertEquals(400, view.getDrawable().getIntrinsicWidth());
        assertEquals(300f, view.getDisplayRect().width(), 0.5f);

        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, 150, 150);
        touch(view, MotionEvent.ACTION_UP, down, 150, 150);
        // Advancing the looper a second lets any delayed tap confirmation run before the onTap
        // count is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, events("onTap").size());

        down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, 150, 150);
        touch(view, MotionEvent.ACTION_UP, down, 150, 150);
        // The second tap's DOWN comes 50 ms after the first tap, inside the double-tap window, so
        // it is read as a double tap and zooms.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        touch(view, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 150, 150);
        ReadableMap zoomed = events("onEdge").get(events("onEdge").size() - 1);
        // The last onEdge body gives the state after the double tap; zoomed about the centre of a
        // wide image, neither side edge is in view.
        assertEquals(2.5, zoomed.getDouble("scale"), 0.01);
        assertTrue(!zoomed.getBoolean("atLeft") && !zoomed.getBoolean("atRight"));
        touch(view, MotionEvent.ACTION_UP, SystemClock.uptimeMillis(), 150, 150);

        down = SystemClock.uptimeMillis();
        // At scale 2.5 the 300 px fitted width becomes 750 px; zoomed about x=150 its left edge
        // sits 225 px left of the view, so this 270 px drag to the right brings the left edge in
        // and stops there.
        touch(view, MotionEvent.ACTION_DOWN, down, 20, 150);
        touch(view, MotionEvent.ACTION_MOVE, down, 150, 150);
        touch(view, MotionEvent.ACTION_MOVE, down, 290, 150);
        touch(view, MotionEvent.ACTION_UP, down, 290, 150);
        ReadableMap dragged = events("onEdge").get(events("onEdge").size() - 1);
        assertTrue(dragged.getBoolean("atLeft") && !dragged.getBoolean("atRight"));

        // Changing resetZoomKey alone is expected to bring the scale back to 1 at once, as no
        // idling comes before the check.
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("resetZoomKey", 1)));
        assertEquals(1f, view.getScale(), 0.001f);
    }

    /**
     * Encodes a blank image of the given size to PNG bytes in memory, for the test server and for
     * files alike.
     */
    private static byte[] png(int width, int height) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Gives up silently after millis / 20 rounds, 100 for 2000 ms; the assertions that follow
     * catch a condition that never came true.
     */
    private static void passUntil(BooleanSupplier done, int millis) throws InterruptedException {
        for (int i = 0; i < millis / 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A view on the screen, made with these props. */
    private static PhotoView mount(MainActivity activity, PhotoZoomViewManager manager, int tag, Object... props) {
        // The props are alternating keys and values handed to JavaOnlyMap.of.
        PhotoView view = manager.createView(tag, new ThemedReactContext(JsSide.context, activity),
            new ReactStylesDiffMap(JavaOnlyMap.of(props)), null, null);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(300, 300));
        return view;
    }

    @Test
    public void eachViewShowsItsOwnSourceAndTheLastSourceGiven() throws Exception {
        MainActivity activity = Start.launch().get();
        File photo = new File(activity.getCacheDir(), "small.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(png(200, 100));
        }
        AtomicBoolean served = new AtomicBoolean();
        // Binds to loopback on port 0 so the system picks a free port, which is read back later
        // through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Waits 800 ms before answering so the download is still running when the next source is
        // set; its 400 px width differs from the local 200 px file, so the final width shows which
        // load won. The finally sets served even after an interrupt, so the wait for it ends.
        server.createContext("/slow.png", exchange -> {
            try {
                Thread.sleep(800);
                byte[] body = png(400, 200);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (InterruptedException ignored) {
            } finally {
                served.set(true);
            }
        });
        server.start();
        try {
            PhotoZoomViewManager manager = JsSide.viewManager(((ReactApplication) activity.getApplication())
                .getReactNativeHost().getReactInstanceManager(), "PhotoZoomView");
            // A gallery: the first page has its source, the second is told its mode before its source.
            PhotoView first = mount(activity, manager, 7, "source", JavaOnlyMap.of("uri", "file://" + photo.getAbsolutePath()));
            // This view is mounted with only fullResolution and no source.
            PhotoView second = mount(activity, manager, 9, "fullResolution", true);
            // The second view never gets a drawable, so this wait always runs its full 2 s, which
            // gives the first view time to load.
            passUntil(() -> first.getDrawable() != null && second.getDrawable() != null, 2000);
            assertEquals(200, first.getDrawable().getIntrinsicWidth());
            assertNull("a view with no source yet shows nothing", second.getDrawable());

            // The first view goes to full resolution, and its source changes while the old one is still
            // loading: the new one stays.
            manager.updateProperties(first, new ReactStylesDiffMap(JavaOnlyMap.of("fullResolution", true)));
            // Points the first view at the slow server, then at once back to the local file, while
            // the download is still under way.
            manager.updateProperties(first, new ReactStylesDiffMap(JavaOnlyMap.of("source",
                JavaOnlyMap.of("uri", "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.png"))));
            manager.updateProperties(first, new ReactStylesDiffMap(JavaOnlyMap.of("source",
                JavaOnlyMap.of("uri", "file://" + photo.getAbsolutePath()))));
            // First waits until the server has sent its reply, then always spends another second
            // pumping so a late delivery of the slow image would have landed.
            passUntil(served::get, 3000);
            passUntil(() -> false, 1000);
            // 200 means the local source set last stayed; 400 would mean the earlier slow load
            // replaced it.
            assertEquals(200, first.getDrawable().getIntrinsicWidth());
        } finally {
            // In the finally so the server stops with no delay even when an assertion fails.
            server.stop(0);
        }
    }
}
