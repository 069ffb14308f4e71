/*
 * Robolectric tests for the drawing editor and the modules that open it. Graffiti and
 * GraffitiModule each start GraffitiActivity for a result. The screen and close helpers act as the
 * phone: they build that activity from the started Intent, then deliver its result back to
 * MainActivity, which settles the JsPromise. Strokes are synthetic touch sequences, and what was
 * drawn is read from the Robolectric description of a saved bitmap. The last two tests drive
 * GraffitiSignManager, registered as GraffitiView, without any editor screen.
 */
package com.tallevik.graffiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.tallevik.MainActivity;
import com.tallevik.R;
import com.tallevik.Start;
import com.tallevik.stubs.JsPromise;
import com.tallevik.stubs.JsSide;
import com.tallevik.util.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import butterknife.ButterKnife;
import cn.raltalin.light.graffiti.GraffitiActivity;

@RunWith(RobolectricTestRunner.class)
public class GraffitiTest {
    MainActivity main;
    String photo;

    @Before
    public void start() throws Exception {
        main = Start.launch().get();
        // A solid 640x320 JPEG in the cache dir. Its size is what the modules later report, and
        // the board is expected to show it at half that size.
        Bitmap bitmap = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(main.getCacheDir(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        photo = file.getPath();
    }

    /** The screen a module started, as the phone shows it. */
    GraffitiActivity screen(int requestCode) {
        // peek leaves the entry queued so close can later take it with
        // getNextStartedActivityForResult; the request code tells which module started the screen.
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(GraffitiActivity.class, started.intent).setup().get();
    }

    /** Waits for the screen to finish, then hands its result to MainActivity as the phone does. */
    void close(GraffitiActivity screen) throws InterruptedException {
        // Polls up to 300 rounds, idling the main looper and sleeping 10 ms each time, so queued
        // and background work can reach finish. It gives up after about 3 seconds instead of
        // hanging, leaving the asserts to fail.
        for (int i = 0; i < 300 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // receiveResult sends the screen's result code and Intent to MainActivity under the
        // original request, which is how the module hears back.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * One stroke is a down at the start, one move at the midpoint and an up at the end, at event
     * times 0, 10 and 20 ms. For (10,20) to (50,60), the move lands at (30,40), the middle point
     * the first test expects in the path.
     */
    static void stroke(View view, float x1, float y1, float x2, float y2) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void graffitiDrawsUndoesAndResolvesTheSavedImage() throws Exception {
        JsPromise promise = new JsPromise();
        ((Graffiti) JsSide.nativeModule("Graffiti")).open("file://" + photo, promise);
        GraffitiActivity screen = screen(Constant.GRAFFITI_REQUEST_REQ);
        GraffitiImageView board = screen.findViewById(R.id.board);
        // 640 / 320 = 2, so the board is laid out at half the photo's size; both ratios are
        // checked to within 0.01.
        assertEquals(2f, 640f / board.getWidth(), 0.01f);
        assertEquals(2f, 320f / board.getHeight(), 0.01f);
        stroke(board, 10, 20, 50, 60);
        stroke(board, 100, 100, 150, 120);
        // Undo drops the most recent stroke, the one starting at (100,100).
        screen.findViewById(R.id.btn_undo).performClick();

        // the strokes the screen puts on the photo: the first one, not the one undone
        String drawn = shadowOf(board.save(Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888))).getDescription();
        // The kept stroke is a move-to plus two line-to points, including the (30,40) midpoint
        // that stroke produced.
        assertTrue(drawn, drawn.contains("Path [Point(10.0,20.0,MOVE_TO), Point(30.0,40.0,LINE_TO), Point(50.0,60.0,LINE_TO)]"));
        assertFalse(drawn, drawn.contains("Point(100.0"));

        // Save writes the image and finishes with a result; close passes it on so the promise is
        // resolved with a map.
        screen.findViewById(R.id.btn_save).performClick();
        close(screen);
        ReadableMap result = (ReadableMap) promise.value;
        assertEquals("image", result.getString("type"));
        // Width and height are the photo's own 640x320, not the board's half-size layout.
        assertEquals(640, result.getInt("width"));
        assertEquals(320, result.getInt("height"));
        Bitmap saved = BitmapFactory.decodeFile(result.getString("path"));
        assertEquals(640, saved.getWidth());
        assertEquals(320, saved.getHeight());
    }

    @Test
    public void graffitiModuleResolvesTheSavedImage() throws Exception {
        JsPromise promise = new JsPromise();
        ((GraffitiModule) JsSide.nativeModule("GraffitiModule")).open(photo, promise);
        GraffitiActivity screen = screen(GraffitiModule.GRAFFITI_REQ);
        stroke(screen.findViewById(R.id.board), 10, 20, 50, 60);
        screen.findViewById(R.id.btn_save).performClick();
        close(screen);
        ReadableMap result = (ReadableMap) promise.value;
        assertEquals("image", result.getString("type"));
        assertEquals(640, result.getInt("width"));
        assertEquals(320, result.getInt("height"));
        assertEquals(640, BitmapFactory.decodeFile(result.getString("path")).getWidth());
    }

    @Test
    public void backResolvesEmptyForGraffitiAndRejectsForGraffitiModule() throws Exception {
        JsPromise graffiti = new JsPromise();
        ((Graffiti) JsSide.nativeModule("Graffiti")).open(photo, graffiti);
        GraffitiActivity screen = screen(Constant.GRAFFITI_REQUEST_REQ);
        screen.findViewById(R.id.btn_back).performClick();
        close(screen);
        // Back on Graffiti's screen resolves with an empty map; the same action through
        // GraffitiModule rejects with the cancel code.
        assertEquals(new JavaOnlyMap(), graffiti.value);

        JsPromise module = new JsPromise();
        ((GraffitiModule) JsSide.nativeModule("GraffitiModule")).open(photo, module);
        screen = screen(GraffitiModule.GRAFFITI_REQ);
        screen.findViewById(R.id.btn_back).performClick();
        close(screen);
        assertEquals("E_ACTION_CANCELLED", module.code);
    }

    @Test
    public void aMissingPhotoRejectsInBothModules() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: no file, no bitmap
        JsPromise graffiti = new JsPromise();
        ((Graffiti) JsSide.nativeModule("Graffiti")).open("/sdcard/none.jpg", graffiti);
        close(screen(Constant.GRAFFITI_REQUEST_REQ));
        // Graffiti rejects with a file-utility code whose message names the path, while
        // GraffitiModule reports this failure as a cancel.
        assertEquals("FILEUTIL_MODULE_ERROR", graffiti.code);
        assertTrue(graffiti.message, graffiti.message.contains("/sdcard/none.jpg"));

        JsPromise module = new JsPromise();
        ((GraffitiModule) JsSide.nativeModule("GraffitiModule")).open("/sdcard/none.jpg", module);
        close(screen(GraffitiModule.GRAFFITI_REQ));
        assertEquals("E_ACTION_CANCELLED", module.code);
    }

    @Test
    public void theOtherEditorScreenBindsItsViewsAndEndsWithTheErrorForAMissingPhoto() {
        // This is the activity of the same simple name in this package; it takes its photo from
        // the "path" extra.
        com.tallevik.graffiti.GraffitiActivity editor = Robolectric.buildActivity(com.tallevik.graffiti.GraffitiActivity.class,
            new Intent().putExtra("path", "file://" + photo)).setup().get();
        // Binding again must point the fields at the very views the layout inflated.
        ButterKnife.bind(editor);
        assertSame(editor.findViewById(R.id.board), editor.board);
        assertSame(editor.findViewById(R.id.bar), editor.bar);

        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: no file, no bitmap
        com.tallevik.graffiti.GraffitiActivity missing = Robolectric.buildActivity(com.tallevik.graffiti.GraffitiActivity.class,
            new Intent().putExtra("path", "/sdcard/none.jpg")).setup().get();
        // With no decodable photo, the editor finishes during setup with RESULT_CANCELED and puts
        // a FileNotFoundException in the "exception" extra.
        assertTrue(missing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).getResultCode());
        assertTrue(shadowOf(missing).getResultIntent().getSerializableExtra("exception") instanceof FileNotFoundException);
    }

    @Test
    public void graffitiViewWithAViewIdNoViewHasRejectsSaveAndClearsNothing() throws Exception {
        // The manager is looked up from the running React instance by the name GraffitiView.
        GraffitiSignManager manager = JsSide.viewManager(((ReactApplication) main.getApplication())
            .getReactNativeHost().getReactInstanceManager(), "GraffitiView");
        JsPromise saved = new JsPromise();
        // No view with viewId "sign" exists in this test, so save rejects with the sign error
        // code. Clearing that id must not throw, even after the main looper runs.
        manager.save("sign", saved);
        assertEquals("E_GRAFFITI_SIGN_ERROR", saved.code);
        manager.clear("sign");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void graffitiViewTellsJsOfEachStrokeSavesAndClears() throws Exception {
        GraffitiSignManager manager = JsSide.viewManager(((ReactApplication) main.getApplication())
            .getReactNativeHost().getReactInstanceManager(), "GraffitiView");
        // The same instance serves as both the view manager and the native module.
        assertSame(manager, JsSide.nativeModule("GraffitiView"));
        // The view gets React tag 7 and a viewId prop of "sign"; the tag is what the onDraw event
        // is addressed to.
        GraffitiImageView view = manager.createView(7, new ThemedReactContext(JsSide.context, main),
            new ReactStylesDiffMap(JavaOnlyMap.of("viewId", "sign")), null, null);
        // The 200x100 layout becomes the saved file's size.
        view.layout(0, 0, 200, 100);
        stroke(view, 10, 20, 50, 60);
        // The single stroke produced exactly one onDraw event with an empty payload, as recorded
        // in JsSide.calls.
        assertEquals("[RCTEventEmitter.receiveEvent[7, onDraw, {}]]", JsSide.calls.toString());

        JsPromise saved = new JsPromise();
        manager.save("sign", saved);
        // For this manager, save resolves with a file path rather than a map.
        Bitmap file = BitmapFactory.decodeFile((String) saved.value);
        assertEquals(200, file.getWidth());
        assertEquals(100, file.getHeight());
        String drawn = shadowOf(view.save()).getDescription();
        assertTrue(drawn, drawn.contains("Path [Point(10.0,20.0,MOVE_TO)"));
        assertEquals(Color.BLACK, view.getPaint().getColor());

        manager.clear("sign");
        // The main looper is idled so any work clear queued there has run before the check that no
        // path remains.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(view.save()).getDescription().contains("Path"));
    }
}
