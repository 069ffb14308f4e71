/*
 * Checks the EzvizView native module's player through its JS calls: SDK setup, live play into a
 * rendered view, frame capture, full screen, quality shifts, record search and timed playback.
 * Each test resets the SDK singletons, launches the app and initialises the SDK with one of two
 * kinds. It then renders an EzvizView and drives the module, idling Robolectric's main looper
 * between steps. Results are read from the promises the module settles and from the ezviz-player
 * events it sends to JS.
 */
package cn.raltalin.light.ezviz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.hikvision.cloud.sdk.CloudOpenSDK;
import com.tallevik.MainActivity;
import com.tallevik.Start;
import com.tallevik.stubs.JsPromise;
import com.tallevik.stubs.JsSide;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.Consumer;

import cn.raltalin.light.util.event.EventSender;

@RunWith(RobolectricTestRunner.class)
public class EzvizManagerTest {
    /**
     * The launched app, kept so tests can reach its activity, pause and resume it, and find its
     * React Native host.
     */
    private ActivityController<MainActivity> app;
    /**
     * The module as JS sees it; every test drives the player through it.
     */
    private EzvizManager ezviz;

    @Before
    public void start() throws Exception {
        // a new process has no SDK set up
        for (Class<?> sdk : Arrays.asList(EZOpenSDK.class, CloudOpenSDK.class)) {
            // EZOpenSDK holds its singleton in a field named instance and CloudOpenSDK in one
            // named ezOpenSDK. Static fields outlive a single test in this JVM, so without
            // clearing both a test could find the SDK already initialised by an earlier one.
            java.lang.reflect.Field field = sdk.getDeclaredField(sdk == EZOpenSDK.class ? "instance" : "ezOpenSDK");
            field.setAccessible(true);
            field.set(null, null);
        }
        app = Start.launch();
        ((EventSender) JsSide.nativeModule("EventSender")).ready();
        ezviz = JsSide.nativeModule("EzvizView");
    }

    @Test
    public void livePlayIntoTheViewAndCaptureItsFrame() {
        // With kind ezviz, initSDK takes an access token and an app key and resolves true.
        assertEquals(true, settle(p -> ezviz.initSDK(JavaOnlyMap.of("kind", "ezviz", "accessToken", "at", "appKey", "ak"), p)).value);
        EzvizView view = render(320, 200);
        ezviz.play("CAM1", 1, "ABCDEF");
        // A zero-length idle still runs the tasks already due on the main looper, which the events
        // below need.
        idle(0);
        // Live play reports message code 133 once and the 1280x720 stream size once.
        assertEquals(Arrays.asList(JavaOnlyMap.of("code", 133)), JsSide.events("ezviz-player-message"));
        assertEquals(Arrays.asList(JavaOnlyMap.of("width", 1280, "height", 720)), JsSide.events("ezviz-player-resize"));

        // The animated capture is saved under a Screenshots path and leaves a second child in the
        // view. The plain capture goes under CAPTURES. Both images must show the live colour at
        // their centre.
        String path = (String) settle(ezviz::takeCapture).value;
        assertTrue(path, path.contains("Screenshots"));
        assertEquals(2, view.getChildCount());
        assertColor(EZPlayer.LIVE_COLOR, path);
        path = (String) settle(ezviz::takeCaptureWithoutAnimate).value;
        assertTrue(path, path.contains("CAPTURES"));
        assertColor(EZPlayer.LIVE_COLOR, path);
    }

    @Test
    public void playBeforeInitPlaysNothingUntilInit() {
        render(320, 200);
        // Played before initSDK, nothing starts, so there is no frame to capture.
        ezviz.play("CAM1", 1, "");
        idle(0);
        assertEquals("TAKE_CAPTURE_ERROR", settle(ezviz::takeCapture).code);
        settle(p -> ezviz.initSDK(JavaOnlyMap.of("kind", "ezviz", "accessToken", "at", "appKey", "ak"), p));
        ezviz.play("CAM1", 1, "");
        idle(0);
        // Only the play after init gives a resize event, so the first play left none behind.
        assertEquals(1, JsSide.events("ezviz-player-resize").size());
    }

    @Test
    public void fullScreenTurnsTheActivityAndExitsWithTheEvent() {
        settle(p -> ezviz.initSDK(JavaOnlyMap.of("kind", "ezviz", "accessToken", "at", "appKey", "ak"), p));
        EzvizView view = render(320, 200);
        MainActivity activity = app.get();
        // Full screen turns the activity landscape and sets the window's full-screen flag; a click
        // on the view leaves full screen again.
        settle(p -> ezviz.fullScreen(true, p));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        view.performClick();
        idle(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // a portrait view tells JS when it leaves full screen
        ezviz.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("height", 320, "width", 200)));
        // The landscape-shaped view left full screen above without any exit event, since the list
        // below holds only the one sent after the view became portrait.
        settle(p -> ezviz.fullScreen(true, p));
        settle(p -> ezviz.fullScreen(false, p));
        idle(0);
        assertEquals(Arrays.asList(false), JsSide.events("ezviz-player-exit-fullscreen"));
    }

    @Test
    public void stopClearsTheViewAndTheActivityCallback() {
        settle(p -> ezviz.initSDK(JavaOnlyMap.of("kind", "ezviz", "accessToken", "at", "appKey", "ak"), p));
        EzvizView view = render(320, 200);
        ezviz.play("CAM1", 1, "");
        // A one-element array, since the anonymous class can only capture an effectively final
        // local.
        int[] resumed = {0};
        app.get().setmLifecycleCallback(new EmptyCallbacks() {
            @Override
            public void onActivityResumed(android.app.Activity activity) {
                resumed[0]++;
            }
        });
        // stop must empty the view, drop the activity callback so a resume reaches nothing, and
        // leave no frame to capture.
        ezviz.stop();
        idle(0);
        assertEquals(0, view.getChildCount());
        app.pause().resume();
        assertEquals(0, resumed[0]);
        assertEquals("TAKE_CAPTURE_ERROR", settle(ezviz::takeCapture).code);
    }

    @Test
    public void liveStartReportedWithNoViewIsIgnored() {
        settle(p -> ezviz.initSDK(JavaOnlyMap.of("kind", "ezviz", "accessToken", "at", "appKey", "ak"), p));
        render(320, 200);
        ezviz.play("CAM1", 1, "");
        ezviz.stop();
        idle(0);
        // the SDK's "live play started" of the stream just stopped, and one before any view exists
        ezviz.handleMessage(android.os.Message.obtain(null, 102));
        // This second manager is built directly on the JS context and never had a view.
        new com.tallevik.ezviz.EzvizManager(JsSide.context).handleMessage(android.os.Message.obtain(null, 102));
    }

    @Test
    public void shiftQualityChangesTheVideoSize() {
        settle(p -> ezviz.initSDK(JavaOnlyMap.of("kind", "ezviz", "accessToken", "at", "appKey", "ak"), p));
        render(320, 200);
        ezviz.play("CAM3", 1, "");
        idle(0);
        // Level 2 moves the stream to 1920x1080, the second resize after the one from play; level
        // 9 is rejected.
        assertEquals(true, settle(p -> ezviz.shiftQuality("CAM3", 1, 2, p)).value);
        idle(0);
        assertEquals(JavaOnlyMap.of("width", 1920, "height", 1080), JsSide.events("ezviz-player-resize").get(1));
        assertEquals("SET_VIDEO_LEVEL_ERROR", settle(p -> ezviz.shiftQuality("CAM3", 1, 9, p)).code);
    }

    @Test
    public void searchReturnsTheRegisteredRecordsInTheRange() {
        settle(p -> ezviz.initSDK(JavaOnlyMap.of("kind", "ezviz", "accessToken", "at", "appKey", "ak"), p));
        // Of the three cloud files only f1 matches: f2 lies on the next day and f3 belongs to
        // camera 2. The device record on camera 1 also falls in the range, so two records come
        // back.
        EZOpenSDK.addCloudRecordFile(new EZCloudRecordFile("f1", "CAM4", 1, cal("2024-05-01T10:00:00Z"), cal("2024-05-01T10:30:00Z"), "c1", 2));
        EZOpenSDK.addCloudRecordFile(new EZCloudRecordFile("f2", "CAM4", 1, cal("2024-05-02T10:00:00Z"), cal("2024-05-02T10:30:00Z"), "c2", 2));
        EZOpenSDK.addCloudRecordFile(new EZCloudRecordFile("f3", "CAM4", 2, cal("2024-05-01T10:00:00Z"), cal("2024-05-01T10:30:00Z"), "c3", 2));
        EZOpenSDK.addDeviceRecordFile("CAM4", 1, new EZDeviceRecordFile(cal("2024-05-01T09:00:00Z"), cal("2024-05-01T09:10:00Z"), 1));
        // beginTime is ISO-8601 while endTime uses a space-separated form, so the search accepts
        // both.
        JavaOnlyMap query = JavaOnlyMap.of("deviceSerial", "CAM4", "cameraNo", 1, "beginTime", "2024-05-01T00:00:00Z",
            "endTime", "2024-05-01 23:59:59", "source", "all");

        JavaOnlyArray records = (JavaOnlyArray) settle(p -> ezviz.searchPlaybackRecords(query, p)).value;
        assertEquals(2, records.size());
        // A device record's id joins source, serial, camera, ISO start time and a trailing index,
        // and it has no cover, file id or size. A cloud record's id joins source, serial, camera
        // and file id. The device record, which starts earlier, comes first.
        assertEquals(JavaOnlyMap.of("id", "device_CAM4_1_2024-05-01T09:00:00.000Z_0", "source", "device", "deviceSerial", "CAM4",
            "cameraNo", 1, "startTime", "2024-05-01T09:00:00.000Z", "endTime", "2024-05-01T09:10:00.000Z", "coverPic", "",
            "fileId", "", "fileSize", 0, "type", 1), records.getMap(0));
        assertEquals("cloud_CAM4_1_f1", records.getMap(1).getString("id"));
        // The query map is mutable, so narrowing its source to cloud and searching again leaves
        // only f1.
        query.putString("source", "cloud");
        assertEquals(1, ((JavaOnlyArray) settle(p -> ezviz.searchPlaybackRecords(query, p)).value).size());
    }

    @Test
    public void playbackFollowsSeekRatePauseAndResume() {
        settle(p -> ezviz.initSDK(JavaOnlyMap.of("kind", "ezviz", "accessToken", "at", "appKey", "ak"), p));
        render(320, 200);
        EZOpenSDK.addCloudRecordFile(new EZCloudRecordFile("f1", "CAM5", 1, cal("2024-05-01T10:00:00Z"), cal("2024-05-01T11:00:00Z"), "", 2));
        // playback is handed an id from this search, so the search comes first.
        settle(p -> ezviz.searchPlaybackRecords(JavaOnlyMap.of("deviceSerial", "CAM5", "cameraNo", 1,
            "beginTime", "2024-05-01T00:00:00Z", "endTime", "2024-05-02T00:00:00Z"), p));

        assertEquals(true, settle(p -> ezviz.playback("cloud_CAM5_1_f1", "", p)).value);
        idle(2000);
        // Playback time advances with looper time multiplied by the rate. At rate 1, 2 s gives
        // 10:00:02. At rate 4, 1 s adds 4 s for 10:00:06. While paused, 1 s adds nothing. Resumed
        // at rate 4, 1 s gives 10:00:10.
        assertEquals("2024-05-01T10:00:02.000Z", settle(ezviz::getPlaybackTime).value);
        settle(p -> ezviz.setPlaybackRate(4, p));
        idle(1000);
        assertEquals("2024-05-01T10:00:06.000Z", settle(ezviz::getPlaybackTime).value);
        assertEquals(true, settle(ezviz::pausePlayback).value);
        idle(1000);
        assertEquals("2024-05-01T10:00:06.000Z", settle(ezviz::getPlaybackTime).value);
        assertEquals(true, settle(ezviz::resumePlayback).value);
        idle(1000);
        assertEquals("2024-05-01T10:00:10.000Z", settle(ezviz::getPlaybackTime).value);
        // A seek lands exactly on the requested instant, read with no looper time passing.
        settle(p -> ezviz.seekPlayback("2024-05-01T10:30:00Z", p));
        assertEquals("2024-05-01T10:30:00.000Z", settle(ezviz::getPlaybackTime).value);

        // playbackAt starts at the given instant with the given rate, so 1 s at rate 2 reads
        // 10:20:02.
        settle(p -> ezviz.playbackAt("cloud_CAM5_1_f1", "", "2024-05-01T10:20:00Z", 2, p));
        idle(1000);
        assertEquals("2024-05-01T10:20:02.000Z", settle(ezviz::getPlaybackTime).value);
        assertColor(EZPlayer.PLAYBACK_COLOR, (String) settle(ezviz::takeCaptureWithoutAnimate).value);
    }

    @Test
    public void hikvisionKindPlaysShiftsAndPlaysBack() {
        // The hikvision kind takes an oauthToken instead of an access token and app key.
        assertEquals(true, settle(p -> ezviz.initSDK(JavaOnlyMap.of("kind", "hikvision", "oauthToken", "ot"), p)).value);
        render(320, 200);
        ezviz.play("HK1", 1, "");
        idle(0);
        // Level 0 gives 640x360 on this kind. Later, 1 s of playback at rate 4 adds 4 s.
        assertEquals(true, settle(p -> ezviz.shiftQuality("HK1", 1, 0, p)).value);
        idle(0);
        assertEquals(JavaOnlyMap.of("width", 640, "height", 360), JsSide.events("ezviz-player-resize").get(1));

        EZOpenSDK.addCloudRecordFile(new EZCloudRecordFile("h1", "HK1", 1, cal("2024-05-01T10:00:00Z"), cal("2024-05-01T11:00:00Z"), "", 2));
        settle(p -> ezviz.searchPlaybackRecords(JavaOnlyMap.of("deviceSerial", "HK1", "cameraNo", 1,
            "beginTime", "2024-05-01T00:00:00Z", "endTime", "2024-05-02T00:00:00Z", "source", "cloud"), p));
        settle(p -> ezviz.playbackAt("cloud_HK1_1_h1", "", "2024-05-01T10:10:00Z", 4, p));
        idle(1000);
        assertEquals("2024-05-01T10:10:04.000Z", settle(ezviz::getPlaybackTime).value);
    }

    /** The RN screen renders an EzvizView styled width x height dp. */
    private EzvizView render(int width, int height) {
        // The manager is looked up by name on the running app's React instance manager. The view
        // gets tag 1 and the width and height as props, and is attached to the activity's content.
        // The looper is then idled so work posted for it runs.
        EzvizManager manager = JsSide.viewManager(((ReactApplication) app.get().getApplication())
            .getReactNativeHost().getReactInstanceManager(), "EzvizView");
        EzvizView view = manager.createView(1, new ThemedReactContext(JsSide.context, app.get()),
            new ReactStylesDiffMap(JavaOnlyMap.of("height", height, "width", width)), null, null);
        ((ViewGroup) app.get().findViewById(android.R.id.content)).addView(view);
        idle(0);
        return view;
    }

    /**
     * Hands a fresh promise to the call, then idles the main looper in 100 ms steps until it
     * settles or 30 steps (3 s of looper time) pass. A promise still open after that is returned
     * as it is.
     */
    private static JsPromise settle(Consumer<JsPromise> call) {
        JsPromise promise = new JsPromise();
        call.accept(promise);
        for (int i = 0; i < 30 && !promise.isSettled(); i++) idle(100);
        return promise;
    }

    /**
     * Advances the paused main looper by the given time, running every task due by then; 0 runs
     * only those already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A Calendar in the default zone set to the given ISO-8601 instant, the form the SDK's record
     * files take.
     */
    private static Calendar cal(String iso) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Instant.parse(iso).toEpochMilli());
        return calendar;
    }

    private static void assertColor(int expected, String jpeg) {
        Bitmap bitmap = BitmapFactory.decodeFile(jpeg);
        // Reads the centre pixel and compares its three colour bytes (blue, green, red from the
        // low bits) with the expected colour, ignoring alpha. A difference under 8 per channel
        // passes, so small encoding drift is allowed.
        int actual = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((actual >> shift & 0xFF) - (expected >> shift & 0xFF)) < 8);
        }
    }

    /**
     * Lifecycle callbacks that do nothing, so a test overrides only the one it counts.
     */
    private static class EmptyCallbacks implements android.app.Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(android.app.Activity a, android.os.Bundle b) {}
        public void onActivityStarted(android.app.Activity a) {}
        public void onActivityResumed(android.app.Activity a) {}
        public void onActivityPaused(android.app.Activity a) {}
        public void onActivityStopped(android.app.Activity a) {}
        public void onActivitySaveInstanceState(android.app.Activity a, android.os.Bundle b) {}
        public void onActivityDestroyed(android.app.Activity a) {}
    }
}
