/*
 * Drives the app's AMap view and activities under Robolectric: the tests launch MainActivity, feed
 * GPS fixes through the shadow LocationManager with standAt, and play the in-app camera with
 * takePhoto. They check the view's events and photo result, that dropping the view releases the
 * phone's GPS, the activity's result intent and label with and without a store, and recreation
 * while the camera is open.
 */
package cn.raltalin.light.amap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.tallevik.MainActivity;
import com.tallevik.R;
import com.tallevik.Start;
import com.tallevik.stubs.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.raltalin.light.gmap.GMapTest;
import cn.raltalin.light.media.CameraActivity;

/**
 * AMap's location client runs for real: it takes its fix from the phone's GPS (Robolectric's
 * LocationManager). Its network location and address lookup need AMap's servers, so fixes carry no
 * address here.
 */
@RunWith(RobolectricTestRunner.class)
public class AMapTest {
    MainActivity main;

    @Before
    public void start() {
        // Launches the app, then calls ready() on the EventSender module as JS would, before any
        // view emits the events read through JsSide.events.
        main = Start.launch().get();
        ((cn.raltalin.light.util.event.EventSender) JsSide.nativeModule("EventSender")).ready();
        // Robolectric denies ungranted permissions, so both location permissions are granted
        // before any client asks for them.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(main.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The phone's GPS reports where it stands until AMap's client has passed a fix on. */
    void standAt(double latitude, double longitude, BooleanSupplier fixed) throws InterruptedException {
        // At most 100 rounds, about 10 s of looper time; it stops as soon as fixed is true and
        // returns quietly if it never is, leaving the caller's asserts to fail.
        for (int i = 0; i < 100 && !fixed.getAsBoolean(); i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(8);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
            // Runs 100 ms of main-looper work; the short real sleep gives the client's own threads
            // time too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The in-app camera writes its photo to the file it was given and answers OK. */
    static String takePhoto(Activity from, ShadowActivity.IntentForResult camera) throws Exception {
        // Fails unless the click started CameraActivity; the file to fill is named by its filePath
        // extra.
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        String path = camera.intent.getStringExtra("filePath");
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is empty, so the photo reaches the caller only through the file at
        // path.
        shadowOf(from).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        return path;
    }

    @Test
    public void amapViewSendsTheDistanceAWarningAndThePhotoItWasHandedBack() throws Exception {
        // Takes the AMapView manager registered with the React instance, so the view is made as JS
        // would make it.
        AMapViewManager manager = JsSide.viewManager(((ReactApplication) main.getApplication())
            .getReactNativeHost().getReactInstanceManager(), "AMapView");
        // storeGPS is longitude then latitude: against the fix at latitude 59.9139, longitude
        // 10.7522, 0.0133° of longitude near 59.9° north is about 742 m and 0.0006° of latitude
        // about 67 m, so about 745 m, well over checkDistance 100.
        AMapView view = manager.createView(4, new ThemedReactContext(JsSide.context, main), new ReactStylesDiffMap(
            JavaOnlyMap.of("storeGPS", "10.7389,59.9133", "storeName", "Oslo store", "checkDistance", "100")), null, null);
        standAt(59.9139, 10.7522, () -> JsSide.events("map-message-params").size() >= 2);
        List<Object> events = JsSide.events("map-message-params");
        assertEquals("warnDistance", ((ReadableMap) events.get(0)).getString("type"));
        // The address part may be empty; 74\d accepts 740 to 749 m.
        assertTrue(((ReadableMap) events.get(1)).getString("address").matches(".*, 74\\d\\.\\d+ m from the store"));

        view.findViewById(R.id.btnView).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(103, camera.requestCode);
        String photo = takePhoto(main, camera);
        // The third event answers the photo with its path, the fix and the distance; 747 ± 3
        // covers the roughly 745 m worked out above.
        ReadableMap result = (ReadableMap) JsSide.events("map-message-params").get(2);
        assertEquals("result", result.getString("type"));
        assertEquals(photo, result.getString("path"));
        assertEquals(59.9139, result.getDouble("latitude"), 1e-6);
        assertEquals(10.7522, result.getDouble("longitude"), 1e-6);
        assertEquals(747, result.getDouble("distance"), 3);
    }

    @Test
    public void amapViewDroppedFromTheScreenStopsLocating() throws Exception {
        AMapViewManager manager = JsSide.viewManager(((ReactApplication) main.getApplication())
            .getReactNativeHost().getReactInstanceManager(), "AMapView");
        AMapView view = manager.createView(5, new ThemedReactContext(JsSide.context, main), new ReactStylesDiffMap(
            JavaOnlyMap.of("storeGPS", "10.7389,59.9133")), null, null);
        LocationManager phone = main.getSystemService(LocationManager.class);
        standAt(59.9139, 10.7522, () -> view.findViewById(R.id.btnView).isEnabled());
        // Shows the client held the phone's GPS before the drop, so the empty list afterwards is
        // meaningful.
        assertFalse(shadowOf(phone).getLocationUpdateListeners().isEmpty());
        manager.onDropViewInstance(view);
        // AMap's client lets go of the phone's GPS on a thread of its own.
        for (int i = 0; i < 50 && !shadowOf(phone).getLocationUpdateListeners().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // List.of() equals any empty list, so this checks only that no listener remains.
        assertEquals(List.of(), shadowOf(phone).getLocationUpdateListeners());
    }

    @Test
    public void amapActivityStartedWithItsExtrasEndsWithThePhotoTheFixAndTheDistance() throws Exception {
        // cameraType "custom" is set here, and takePhoto then requires the started camera to be
        // CameraActivity.
        Intent extras = new Intent(main, AMapActivity.class).putExtra("storeGPS", "10.7389,59.9133")
            .putExtra("storeName", "Oslo store").putExtra("checkDistance", "100").putExtra("cameraType", "custom");
        // setup() creates, starts and resumes the activity, so it is locating before standAt feeds
        // fixes.
        AMapActivity screen = Robolectric.buildActivity(AMapActivity.class, extras).setup().get();
        standAt(59.9139, 10.7522, () -> screen.findViewById(R.id.btn).isEnabled());
        assertTrue(((TextView) screen.findViewById(R.id.txt)).getText().toString().matches(".*, 74\\d\\.\\d+ m from the store"));
        assertEquals("You are more than 100 m away from Oslo store.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        screen.findViewById(R.id.btn).performClick();
        String photo = takePhoto(screen, shadowOf(screen).getNextStartedActivityForResult());
        // After the photo the activity finishes itself with RESULT_OK; its result carries the
        // path, the fix and the distance, read here as a float.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(photo, result.getStringExtra("path"));
        assertEquals(59.9139, result.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals(747, result.getFloatExtra("distance", 0), 3);
    }

    @Test
    public void amapActivityStartedWithoutAStoreShowsTheFixsAddress() throws Exception {
        // The label goes from "positioning" to the fix's address (empty: AMap looks addresses up on its servers).
        AMapActivity screen = Robolectric.buildActivity(AMapActivity.class, new Intent(main, AMapActivity.class)).setup().get();
        standAt(59.9139, 10.7522, () -> screen.findViewById(R.id.btn).isEnabled());
        // The activity puts the fix into its own intent's extras, where these reads find it.
        Intent fix = screen.getIntent();
        assertEquals(59.9139, fix.getDoubleExtra("latitude", 0), 1e-6);
        // The label must equal the address extra exactly, with no distance appended.
        assertEquals(fix.getStringExtra("address"), ((TextView) screen.findViewById(R.id.txt)).getText().toString());
    }

    @Test
    public void amapActivityRecreatedWhileTheCameraIsOpenEndsWithThePhoto() throws Exception {
        for (Class<? extends Activity> type : List.of(AMapActivity.class, com.tallevik.amap.AMapActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type,
                new Intent(main, type).putExtra("storeGPS", "10.7389,59.9133")).setup();
            standAt(59.9139, 10.7522, () -> controller.get().findViewById(R.id.btn).isEnabled());
            // GMapTest's shared check recreates the activity while the camera is open, expecting
            // request code 103.
            GMapTest.recreatedWhileTheCameraIsOpenEndsWithThePhoto(controller, 103);
        }
    }
}
