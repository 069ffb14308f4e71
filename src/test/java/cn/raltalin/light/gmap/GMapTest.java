/*
 * Runs the GMap native module, its map screen and its map view on Robolectric. Shadows hand out an
 * inert GoogleMap and a settable Play services status, a local HTTP server answers forward
 * geocoding for the addresses in places, and Places supplies the device's fix. Tests start the
 * screen the way GMap.locate does, idle the main looper until it is ready, click its buttons and
 * feed back camera results. They then check what reaches the JS promise or the map-message-params
 * events.
 */
package cn.raltalin.light.gmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.sun.net.httpserver.HttpServer;
import com.tallevik.MainActivity;
import com.tallevik.R;
import com.tallevik.Places;
import com.tallevik.Start;
import com.tallevik.stubs.JsPromise;
import com.tallevik.stubs.JsSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GMapTest.PlayServices.class, GMapTest.MapScreen.class, GMapTest.MapWidget.class, Places.class})
public class GMapTest {
    /** The phone's Play services: the status it reports. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        /**
         * Read by every availability check. start resets it to SUCCESS because a value set by one
         * test would otherwise carry into the next.
         */
        static int status = ConnectionResult.SUCCESS;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return status;
        }
    }

    /**
     * The map renderer lives in the Play services app, which a JVM lacks: the map comes ready on
     * the main looper as a GoogleMap that draws nothing.
     */
    @Implements(SupportMapFragment.class)
    public static class MapScreen {
        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            // Both map holders hand the callback to ready, so the map arrives the same way
            // whichever one the app uses.
            ready(callback);
        }
    }

    // Extends ShadowViewGroup because MapView is a ViewGroup and its shadow must fit that shadow
    // hierarchy.
    @Implements(MapView.class)
    public static class MapWidget extends ShadowViewGroup {
        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            ready(callback);
        }
    }

    // Posts onMapReady to the main looper instead of calling it at once, so the map exists only
    // after a test idles the looper.
    static void ready(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(new GoogleMap(inert(IGoogleMapDelegate.class))));
    }

    // Builds a dynamic proxy whose methods do nothing. An interface return type gets another such
    // proxy, a primitive one gets its default value read from a new one-element array (0 or
    // false), and void or any class type gets null. Chained calls through the map's delegates
    // therefore never meet a null interface.
    @SuppressWarnings("unchecked")
    static <T> T inert(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> returns = method.getReturnType();
            if (returns.isInterface()) return inert(returns);
            return returns.isPrimitive() && returns != void.class ? Array.get(Array.newInstance(returns, 1), 0) : null;
        });
    }

    // The launched activity; GMap starts its screens from it and their results come back to it.
    MainActivity main;
    GMap gmap;
    // Local server for the geocoding web API, started for each test and stopped after it.
    HttpServer geocoding;
    // Addresses the geocoding server knows, each mapped to latitude then longitude. The handler
    // reads it on the server's thread, so tests fill it before starting a screen.
    final Map<String, double[]> places = new HashMap<>();
    // The screen request GMap.locate last started, kept so finish can route the screen's result
    // back by its intent.
    ShadowActivity.IntentForResult started;

    @Before
    public void start() throws Exception {
        main = Start.launch().get();
        gmap = JsSide.nativeModule("GMap");
        ((cn.raltalin.light.util.event.EventSender) JsSide.nativeModule("EventSender")).ready();
        PlayServices.status = ConnectionResult.SUCCESS;
        // Gives CameraUpdateFactory an inert delegate, so the app's camera updates can be built
        // without the renderer.
        CameraUpdateFactory.zza(inert(ICameraUpdateFactoryDelegate.class));
        standAt(59.9139, 10.7522, "Oslo", "Karl Johans gate 1");
        // Google's geocoding web API on this machine, for the addresses in places.
        geocoding = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        geocoding.createContext("/maps/api/geocode/json", exchange -> {
            String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
            // The regex replaces the whole query with the address parameter's value. A query
            // without one keeps its whole text, which matches no place.
            double[] at = places.get(query.replaceAll(".*address=([^&]*).*", "$1"));
            // Results are empty unless the address is known and the request carries the expected
            // key. Locale.ROOT keeps the decimal point a dot whatever the default locale, and %f
            // prints six decimals.
            String results = at == null || !query.contains("key=google-web-api-key") ? "[]"
                : String.format(Locale.ROOT, "[{\"geometry\":{\"location\":{\"lat\":%f,\"lng\":%f}}}]", at[0], at[1]);
            byte[] body = ("{\"results\":" + results + "}").getBytes(StandardCharsets.UTF_8);
            // The length is sent up front so the client reads exactly this body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        geocoding.start();
        // Points the app's geocoding URL meta-data at this server, so its requests land here.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).applicationInfo.metaData
            .putString("com.google.android.geo.web_API_URL", "http://127.0.0.1:" + geocoding.getAddress().getPort() + "/maps/api/geocode/json");
    }

    @After
    public void stop() {
        // Stops without waiting for open exchanges to finish.
        geocoding.stop(0);
    }

    void standAt(double latitude, double longitude, String city, String street) {
        // Grants fine location first so the app may read the fix. It then gives Places the
        // coordinates with the city and street that getLocation later reports.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Places.standAt(main, latitude, longitude, city, street);
    }

    static void passUntil(BooleanSupplier done) throws InterruptedException {
        // Runs up to 200 rounds, each advancing the main looper 50 ms and sleeping 10 ms of real
        // time so background threads such as the HTTP server's can run. That is at most 10 s of
        // looper time and about 2 s of real time. If done never turns true it returns quietly,
        // leaving the caller's assertion to fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The camera app writes a photo where the intent asks it to and answers OK. */
    static String takePhoto(Activity from, ShadowActivity.IntentForResult camera) throws Exception {
        // Checks the screen asked for the camera, writes the photo itself and answers RESULT_OK
        // with no data, since the photo's place is in the request.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File photo = writePhoto(from, camera.intent);
        shadowOf(from).receiveResult(camera.intent, Activity.RESULT_OK, null);
        return photo.getAbsolutePath();
    }

    /** Writes a JPEG where the camera intent asks for it (a file the app's FileProvider names). */
    static File writePhoto(Activity from, Intent camera) throws IOException {
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI's path carries an /app_files/ segment that maps onto the external files
        // directory; stripping it names the file there.
        File photo = new File(from.getExternalFilesDir(null), output.getPath().replace("/app_files/", ""));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 64x48 bitmap written as JPEG at quality 90.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }

    /**
     * A map screen's shutter opens the camera app; short of memory, the system destroys the screen and makes it anew
     * while the camera is in front. The photo comes back to the new screen, which ends with it.
     */
    public static void recreatedWhileTheCameraIsOpenEndsWithThePhoto(ActivityController<? extends Activity> controller,
                                                                     int requestCode) throws IOException {
        controller.get().findViewById(R.id.btn).performClick();
        // The camera request is taken before recreation, so the photo is written where the old
        // screen asked.
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // Recreation swaps the instance, so the photo path the old screen chose must survive it
        // for the new one to return it.
        Activity screen = controller.recreate().get();
        File photo = writePhoto(screen, camera);
        // Delivers the result straight to the new instance with the given request code, as the
        // system would after recreation.
        shadowOf(screen).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
        assertEquals(screen.getClass().getName(), Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(photo.getAbsolutePath(), shadowOf(screen).getResultIntent().getStringExtra("path"));
    }

    /** GMap.locate as JS calls it; the screen it starts, up to the map with the user's fix. */
    GMapActivity locate(JsPromise promise, Object... options) throws InterruptedException {
        // options alternate key and value, as JavaOnlyMap.of takes them.
        gmap.locate(JavaOnlyMap.of(options), promise);
        started = shadowOf(main).getNextStartedActivityForResult();
        // GMap.locate starts the screen for a result with request code 109.
        assertEquals(109, started.requestCode);
        GMapActivity screen = Robolectric.buildActivity(GMapActivity.class, started.intent).setup().get();
        // Waits until the shutter button is enabled, the point from which the screen can take a
        // photo.
        passUntil(() -> screen.findViewById(R.id.btn).isEnabled());
        return screen;
    }

    /** The screen has ended: its result goes back to the app. */
    void finish(GMapActivity screen) {
        assertTrue(screen.isFinishing());
        // Forwards the finished screen's code and data to the main activity, matched by the intent
        // that started it; that is how GMap's promise settles.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void locateGeocodesTheStoreAndResolvesTheFixTheDistanceAndThePhoto() throws Exception {
        // This store is 747 m from the fix, inside the 1000 m checkDistance, so no warning dialog
        // appears.
        places.put("Stortingsgata 4, Oslo", new double[]{59.9133, 10.7389});
        JsPromise promise = new JsPromise();
        GMapActivity screen = locate(promise, "storeAddress", "Stortingsgata 4, Oslo", "storeName", "Oslo store", "checkDistance", "1000");
        TextView label = screen.findViewById(R.id.txt);
        passUntil(() -> label.getText().toString().contains("m from the store"));
        // The label joins the street of the fix and the whole metres to the store.
        assertEquals("Karl Johans gate 1, 747 m from the store", label.getText().toString());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        screen.findViewById(R.id.btn).performClick();
        String photo = takePhoto(screen, shadowOf(screen).getNextStartedActivityForResult());
        finish(screen);

        // The promise carries the fix's street, the photo path, the fix's coordinates and the
        // distance.
        ReadableMap result = (ReadableMap) promise.value;
        assertEquals("Karl Johans gate 1", result.getString("address"));
        assertEquals(photo, result.getString("path"));
        assertEquals(59.9139, result.getDouble("latitude"), 1e-9);
        assertEquals(10.7522, result.getDouble("longitude"), 1e-9);
        assertEquals(747.0, result.getDouble("distance"), 1.0);
    }

    @Test
    public void aStoreTooFarAwayIsWarnedOfAndSkippingThePhotoResolvesWithoutOne() throws Exception {
        JsPromise promise = new JsPromise();
        // storeGPS is longitude then latitude, as the other store coordinates in this class show.
        // This store lies some 392 km off, over the 100 m limit, so a warning is shown.
        GMapActivity screen = locate(promise, "storeGPS", "10.3951,63.4305", "storeName", "Trondheim store",
            "checkDistance", "100", "skipTakePhoto", true);
        assertEquals("You are more than 100 m away from Trondheim store.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With skipTakePhoto the shutter finishes the screen without opening the camera, and the
        // result has no path.
        screen.findViewById(R.id.btn).performClick();
        finish(screen);
        ReadableMap result = (ReadableMap) promise.value;
        assertEquals(null, result.getString("path"));
        assertEquals(392_000, result.getDouble("distance"), 1000);
    }

    @Test
    public void aStoreAddressGoogleDoesNotKnowRejectsAndClosingResolvesEmpty() throws Exception {
        JsPromise unknown = new JsPromise();
        GMapActivity screen = locate(unknown, "storeAddress", "Nowhere 1", "storeName", "S", "checkDistance", "100");
        // The address is not in places, so the geocoder returns no results and the screen finishes
        // on its own, rejecting with GET_ADDRESS_ERROR.
        passUntil(screen::isFinishing);
        finish(screen);
        assertEquals("GET_ADDRESS_ERROR", unknown.code);

        JsPromise closed = new JsPromise();
        screen = locate(closed, "storeGPS", "10.7389,59.9133", "storeName", "S");
        // The close button ends the screen with a resolved, empty map rather than a rejection.
        screen.findViewById(R.id.xbtn).performClick();
        finish(screen);
        assertTrue(closed.resolved);
        assertFalse(((ReadableMap) closed.value).keySetIterator().hasNextKey());
    }

    @Test
    public void getLocationGivesTheAddressOfTheFix() throws Exception {
        JsPromise promise = new JsPromise();
        gmap.getLocation(promise);
        // Resolves with the street and city Places holds for the fix, together with its
        // coordinates.
        ReadableMap location = (ReadableMap) promise.await(5).value;
        assertEquals("Karl Johans gate 1", location.getString("address"));
        assertEquals("Oslo", location.getString("city"));
        assertEquals(59.9139, location.getDouble("latitude"), 1e-9);
        assertEquals(10.7522, location.getDouble("longitude"), 1e-9);
    }

    @Test
    public void getLocationRejectsWhenTheGeocoderIsOutOfReach() throws Exception {
        Places.unreachable = new IOException("grpc failed");
        JsPromise promise = new JsPromise();
        gmap.getLocation(promise);
        // The exception's message is passed through as the rejection message.
        assertEquals("E_LOCATION_FAILED", promise.await(5).code);
        assertEquals("grpc failed", promise.message);
    }

    @Test
    public void checkGoogleServiceAnswersAsPlayServicesReports() {
        JsPromise there = new JsPromise();
        gmap.checkGoogleService(there);
        assertEquals(true, there.value);
        // SERVICE_MISSING makes the check reject with E_SERVICE_NOT_INSTALL.
        PlayServices.status = ConnectionResult.SERVICE_MISSING;
        JsPromise missing = new JsPromise();
        gmap.checkGoogleService(missing);
        assertEquals("E_SERVICE_NOT_INSTALL", missing.code);
    }

    @Test
    public void gmapViewSendsTheDistanceAWarningAndThePhotoItWasHandedBack() throws Exception {
        // checkDistance 250 is below this distance, so the view warns before anything else.
        places.put("Torggata 1, Oslo", new double[]{59.91772, 10.7522}); // 425.6 m from the fix
        GMapViewManager manager = JsSide.viewManager(((ReactApplication) main.getApplication())
            .getReactNativeHost().getReactInstanceManager(), "GMapView");
        GMapView view = manager.createView(3, new ThemedReactContext(JsSide.context, main), new ReactStylesDiffMap(
            JavaOnlyMap.of("storeAddress", "Torggata 1, Oslo", "storeName", "Torggata", "checkDistance", "250")), null, null);
        // The view sends these events unprompted; two come before any click, the warning and then
        // the address line.
        passUntil(() -> JsSide.events("map-message-params").size() == 2);
        List<Object> events = JsSide.events("map-message-params");

        assertEquals("warnDistance", ((ReadableMap) events.get(0)).getString("type"));
        // 425.6 m shows as 425 and the result's distance is exactly 425.0, so the distance is cut
        // to whole metres, not rounded.
        assertEquals("Karl Johans gate 1, 425 m from the store", ((ReadableMap) events.get(1)).getString("address"));

        // The view's shutter starts the camera from the host activity with request code 104. The
        // photo reaches the view and goes out as a third event, of type result.
        view.findViewById(R.id.btnView).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(104, camera.requestCode);
        String photo = takePhoto(main, camera);
        ReadableMap result = (ReadableMap) JsSide.events("map-message-params").get(2);
        assertEquals("result", result.getString("type"));
        assertEquals(photo, result.getString("path"));
        assertEquals("Karl Johans gate 1", result.getString("address"));
        assertEquals(59.9139, result.getDouble("latitude"), 1e-9);
        assertEquals(425.0, result.getDouble("distance"), 0);
    }

    @Test
    public void gmapActivityRecreatedWhileTheCameraIsOpenEndsWithThePhoto() throws Exception {
        // Runs the same recreation check on two GMapActivity classes. storeGPS gives the store
        // directly, so no geocoding is needed.
        for (Class<? extends Activity> type : List.of(GMapActivity.class, com.tallevik.gmap.GMapActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type,
                new Intent(main, type).putExtra("storeGPS", "10.7389,59.9133")).setup();
            passUntil(() -> controller.get().findViewById(R.id.btn).isEnabled());
            recreatedWhileTheCameraIsOpenEndsWithThePhoto(controller, 104);
        }
    }
}
