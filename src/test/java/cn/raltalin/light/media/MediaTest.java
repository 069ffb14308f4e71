/*
 * Robolectric tests that drive the Media native module through every capture path: the system
 * camera for photos, the in-app CameraActivity, VideoRecorderActivity for video, and the location
 * lookup. Three nested shadows stand in for the phone's hardware. MediaCodec hands out a
 * persistent input surface, MediaRecorder.stop leaves a playable MP4 with a registered frame, and
 * Camera.takePicture delivers the bytes in Sensor.jpeg. Each test follows the same order: launch
 * the main activity, call show, take the started intent from started(), play the other screen's
 * part, then feed its result back with receiveResult. Outcomes are read from the
 * "media-select-end" and "media-select-error" events. Sensor.jpeg is static and must be set before
 * a picture is taken.
 */
package cn.raltalin.light.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaCodec;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Chronometer;

import androidx.exifinterface.media.ExifInterface;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;
import com.tallevik.MainActivity;
import com.tallevik.R;
import com.tallevik.Places;
import com.tallevik.Start;
import com.tallevik.stubs.JsPromise;
import com.tallevik.stubs.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Places is installed as a shadow beside the three nested ones, and the tests set its answers
 * through standAt and know.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Places.class, MediaTest.Encoder.class, MediaTest.Recorder.class, MediaTest.Sensor.class})
public class MediaTest {
    /** The phone's video encoder: the input surface a MediaRecorder takes the camera's frames from. */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        /**
         * Builds an instance of the hidden nested class MediaCodec$PersistentSurface by reflection
         * and returns it as a Surface, so no real codec is created. If that class cannot be
         * loaded, the call fails with ClassNotFoundException.
         */
        @Implementation
        protected static Surface createPersistentInputSurface() throws ClassNotFoundException {
            return ReflectionHelpers.callConstructor(Class.forName("android.media.MediaCodec$PersistentSurface").asSubclass(Surface.class));
        }
    }

    /** The phone's recorder: once stopped, its file is an MP4 whose first frame is 64x48. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * Runs the shadow's own stop first, then writes a real MP4 at the recorder's output path
         * and registers metadata and a frame for that path. Later steps that read the file or
         * build a thumbnail therefore find something. The MP4 holds one text track with a single 0
         * to 1000 ms line.
         */
        @Implementation
        @Override
        protected void stop() {
            super.stop();
            TextTrackImpl track = new TextTrackImpl();
            track.getSubs().add(new TextTrackImpl.Line(0, 1000, "frame"));
            Movie movie = new Movie();
            movie.addTrack(track);
            // A write failure is rethrown as IllegalStateException, so the recording step fails
            // loudly instead of leaving an empty file behind.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Metadata and frame are keyed by the exact output path, so the code under test finds
            // them only if it reads the file it recorded to. The 64x48 frame at time 0 is why the
            // video test expects a thumbnail 48 pixels high.
            ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            ShadowMediaMetadataRetriever.addFrame(getOutputPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        }
    }

    /** The phone's camera sensor: a picture is the JPEG in {@link #jpeg}. */
    @Implements(Camera.class)
    public static class Sensor extends ShadowCamera {
        /**
         * Shared across tests because it is static. It stays null until a test assigns it, and in
         * that case the callback receives null.
         */
        static byte[] jpeg;

        /**
         * Ignores the shutter and raw callbacks and calls the JPEG callback synchronously with the
         * stored bytes and a null camera.
         */
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            jpegCallback.onPictureTaken(jpeg, null);
        }
    }

    MainActivity main;
    Media media;

    // Each test starts from a freshly launched main activity and the Media module. EventSender's
    // ready() is called before any capture, so the events the tests inspect are emitted after it.
    @Before
    public void start() {
        main = Start.launch().get();
        media = JsSide.nativeModule("Media");
        ((cn.raltalin.light.util.event.EventSender) JsSide.nativeModule("EventSender")).ready();
    }

    /** A real JPEG of w x h, taken sideways (EXIF orientation 90), as a camera writes it. */
    static void shoot(File file, int w, int h) throws Exception {
        // The image itself is a blank RGB JPEG written by ImageIO. Only the EXIF fields added
        // afterwards carry meaning: orientation 90 and the capture time that the results must
        // report back in dashed form.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:06 07:08:09");
        exif.saveAttributes();
    }

    /** The phone's back camera (camera2), with the sizes it can preview and record at. */
    void backCamera() {
        // Registers camera id "0" as a back-facing camera2 device whose PRIVATE-format outputs are
        // 1280x720, 640x480 and 320x240. The video tests ask for 640x480, which is one of these
        // sizes. The failure test removes the camera by this same id.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720)).addOutputSize(ImageFormat.PRIVATE, new Size(640, 480))
            .addOutputSize(ImageFormat.PRIVATE, new Size(320, 240)).build());
        shadowOf(main.getSystemService(CameraManager.class)).addCamera("0", back);
    }

    // Idles the main looper first, so any startActivityForResult posted by show has run. It then
    // takes the next started activity, which consumes it, so each call sees a new launch.
    ShadowActivity.IntentForResult started() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** The screen comes up: its surface is created as the window shows it. */
    static void surfaceCreated(SurfaceView view) {
        // The window is made visible first. Then every callback registered on the fake surface
        // holder gets surfaceCreated by hand; the preview and recorder screens wait for this
        // before opening the camera.
        view.getRootView().dispatchWindowVisibilityChanged(View.VISIBLE);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    static void press(Activity activity, int id) {
        // Sends a single ACTION_DOWN at 0,0 with no matching up event, rather than a click.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** Lets time pass on the main looper (and the recorder's IO threads run) until done. */
    static void passUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 1000 rounds. Each round advances the main looper's clock by 100 ms and
        // sleeps 5 ms of real time so background threads can progress. That allows up to 100 s of
        // looper time, and the 5 s recording needs about 50 rounds. On timeout it returns quietly,
        // and the caller's next assertion reports the failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    static ReadableMap result(int index) {
        // Takes the body of the index-th "media-select-end" event in emission order and returns
        // its nested "result" map.
        return ((ReadableMap) JsSide.events("media-select-end").get(index)).getMap("result");
    }

    @Test
    public void capturePhotoEndsWithTheResizedPhotoItsExifAndTheCity() throws Exception {
        Places.standAt(main, 31.2304, 121.4737, "上海市", "黄浦区中山东一路1号");
        // Asks for a photo from the system camera with its size capped at 500 and location
        // attached; the map name is passed through as given.
        media.show(JavaOnlyMap.of("action", "capture", "type", "image", "size", 500, "location", true, "map", "GMap"));
        ShadowActivity.IntentForResult camera = started();
        // Request code 105 marks the photo capture; the video capture uses 106.
        assertEquals(105, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes where the FileProvider uri points (root "app_files").
        shoot(new File(main.getExternalFilesDir(null), output.getPath().replace("/app_files/", "")), 1600, 1200);
        // No result intent is passed, because the picture already sits at the EXTRA_OUTPUT
        // location written above.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ReadableMap photo = result(0);
        assertEquals("image", photo.getString("type"));
        // The sideways 1600x1200 shot is 1200x1600 once upright, so height is the long side and
        // comes out at 500. The expected width is 374.
        assertEquals(374, photo.getInt("width"));
        assertEquals(500, photo.getInt("height"));
        assertEquals(500, BitmapFactory.decodeFile(photo.getString("path")).getHeight());
        // The reported orientation is the original EXIF value, 90, even though the width and
        // height above are already upright.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, photo.getInt("orientation"));
        assertEquals("2024-05-06 07:08:09", photo.getString("time"));
        assertEquals("上海市", photo.getString("city"));
        assertEquals("黄浦区中山东一路1号", photo.getString("address"));
        assertEquals(31.2304, photo.getDouble("lat"), 1e-9);
        assertEquals(2, JsSide.events("media-select-end").size());
    }

    @Test
    public void capturedPhotoCroppedEndsWithTheCropAndItsSize() throws Exception {
        // With cropping on, a second screen is started after the camera returns.
        // MediaPickTest.cropAs plays that cropper at 400x300 and returns the path it wrote.
        media.show(JavaOnlyMap.of("action", "capture", "type", "image", "cropping", true, "width", 400, "height", 300));
        ShadowActivity.IntentForResult camera = started();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shoot(new File(main.getExternalFilesDir(null), output.getPath().replace("/app_files/", "")), 1600, 1200);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        String cropped = MediaPickTest.cropAs(main, started(), 400, 300);

        ReadableMap photo = result(0);
        assertEquals(cropped, photo.getString("path"));
        assertEquals(400, photo.getInt("width"));
        assertEquals(300, photo.getInt("height"));
        assertEquals("image", photo.getString("type"));
        // The time still comes from the EXIF of the camera shot, not from the cropped file.
        assertEquals("2024-05-06 07:08:09", photo.getString("time"));
        assertEquals(2, JsSide.events("media-select-end").size());
    }

    @Test
    public void customCameraTakesThePhotoInTheApp() throws Exception {
        // The in-app camera uses the legacy Camera API, so a back-facing camera with sensor
        // orientation 90 is registered at index 0 first.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        File sensorShot = new File(main.getCacheDir(), "sensor.jpg");
        shoot(sensorShot, 1600, 1200);
        // The Sensor shadow hands these bytes to the JPEG callback when the capture button takes a
        // picture.
        Sensor.jpeg = Files.readAllBytes(sensorShot.toPath());
        media.show(JavaOnlyMap.of("action", "capture", "type", "image", "cameraType", "custom"));
        ShadowActivity.IntentForResult started = started();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        // The preview surface must exist before pressing capture; the click then finishes the
        // screen with RESULT_OK.
        surfaceCreated(camera.findViewById(R.id.cameraPreview));
        camera.findViewById(R.id.capture).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());

        ReadableMap photo = result(0);
        // No size was asked for here. The upright 1200x1600 shot is expected back with its long
        // side at 1000 and width 749.
        assertEquals(749, photo.getInt("width"));
        assertEquals(1000, photo.getInt("height"));
    }

    @Test
    public void captureVideoRecordsUntilTheDurationAndEndsWithPathAndThumbnail() throws Exception {
        backCamera();
        // The duration is in seconds: 5 here, matched by the chronometer's "00:05" below. The
        // requested 640x480 is one of the sizes backCamera registers.
        media.show(JavaOnlyMap.of("action", "capture", "type", "video", "duration", 5, "videoWidth", 640, "videoHeight", 480));
        ShadowActivity.IntentForResult started = started();
        assertEquals(106, started.requestCode);
        VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class, started.intent).setup().get();
        surfaceCreated(recorder.findViewById(R.id.surfaceView));
        // Camera opening is asynchronous, so the looper is idled and time passed until the start
        // button becomes enabled.
        shadowOf(Looper.getMainLooper()).idle();
        passUntil(() -> recorder.findViewById(R.id.start).isEnabled());

        press(recorder, R.id.start);
        passUntil(() -> recorder.getRecordingState().getState() == RecordingState.State.RECORDING);
        MediaRecorder mediaRecorder = recorder.getRecorder();
        // The requested video size must reach the MediaRecorder unchanged.
        assertEquals(640, shadowOf(mediaRecorder).getVideoWidth());
        assertEquals(480, shadowOf(mediaRecorder).getVideoHeight());
        // No stop pressed: the chronometer ends the recording at the 5 s duration.
        passUntil(recorder::isFinishing);
        assertEquals("00:05", ((Chronometer) recorder.findViewById(R.id.chronometer)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());

        ReadableMap video = result(0);
        assertEquals("video", video.getString("type"));
        // The file is non-empty only because the Recorder shadow wrote an MP4 on stop.
        assertTrue(new File(video.getString("path")).length() > 0);
        assertEquals(48, BitmapFactory.decodeFile(video.getString("thumbnail")).getHeight());
        assertEquals(2, JsSide.events("media-select-end").size());
    }

    @Test
    public void pickerModuleTakesItsVideoWithTheSameRecorderAt30Fps() throws Exception {
        // Grants camera and both location permissions directly, since this path calls the picker
        // module's take without going through show.
        backCamera();
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
            android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        ((com.tallevik.mediapicker.MediaPickerModule) JsSide.nativeModule("MediaPickerModule")).take(2, new JsPromise());
        // The intent the picker module started is used to build the same VideoRecorderActivity the
        // Media module uses.
        VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class, started().intent).setup().get();
        surfaceCreated(recorder.findViewById(R.id.surfaceView));
        shadowOf(Looper.getMainLooper()).idle();
        passUntil(() -> recorder.findViewById(R.id.start).isEnabled());
        press(recorder, R.id.start);
        passUntil(() -> recorder.getRecordingState().getState() == RecordingState.State.RECORDING);
        // No frame rate was given, and 30 fps is expected.
        assertEquals(30, shadowOf(recorder.getRecorder()).getVideoFrameRate());
    }

    @Test
    public void olderRecorderScreenRecordsAt30FpsWithoutAnFpsExtraAndCloses() throws Exception {
        backCamera();
        // This is the separate com.tallevik.media recorder screen, opened with a bare intent that
        // carries no extras.
        android.content.Intent intent = new android.content.Intent(main, com.tallevik.media.VideoRecorderActivity.class);
        // Left before its camera has opened: the screen goes away cleanly.
        Robolectric.buildActivity(com.tallevik.media.VideoRecorderActivity.class, intent).setup().pause().stop().destroy();
        org.robolectric.android.controller.ActivityController<com.tallevik.media.VideoRecorderActivity> screen =
            Robolectric.buildActivity(com.tallevik.media.VideoRecorderActivity.class, intent).setup();
        com.tallevik.media.VideoRecorderActivity recorder = screen.get();
        surfaceCreated(recorder.findViewById(R.id.surfaceView));
        shadowOf(Looper.getMainLooper()).idle();
        // That screen exposes no state accessor, so the test polls its private "session" field by
        // reflection until the camera session exists.
        passUntil(() -> ReflectionHelpers.getField(recorder, "session") != null);
        press(recorder, R.id.start);
        passUntil(() -> recorder.findViewById(R.id.stop).getVisibility() == View.VISIBLE);
        // The private getRecorder is also reached by reflection.
        MediaRecorder mediaRecorder = ReflectionHelpers.callInstanceMethod(recorder, "getRecorder");
        assertEquals(30, shadowOf(mediaRecorder).getVideoFrameRate());
        // Tearing the screen down mid-recording must not throw.
        screen.pause().stop().destroy();
    }

    @Test
    public void cancelsAndRecorderFailuresEndTheSelection() throws Exception {
        // A cancelled system camera ends the selection with one end event and no error event.
        media.show(JavaOnlyMap.of("action", "capture", "type", "image"));
        shadowOf(main).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, JsSide.events("media-select-end").size());
        assertTrue(JsSide.events("media-select-error").isEmpty());

        // Back before the camera has opened: cancelled, and the screen goes away cleanly.
        backCamera();
        media.show(JavaOnlyMap.of("action", "capture", "type", "video"));
        ShadowActivity.IntentForResult started = started();
        // The recorder is left by back press before the camera has opened. It must finish with
        // RESULT_CANCELED and then pass through pause, stop and destroy without throwing.
        org.robolectric.android.controller.ActivityController<VideoRecorderActivity> early =
            Robolectric.buildActivity(VideoRecorderActivity.class, started.intent).setup();
        early.get().onBackPressed();
        passUntil(early.get()::isFinishing);
        early.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(early.get()).getResultCode());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, shadowOf(early.get()).getResultIntent());
        assertEquals(2, JsSide.events("media-select-end").size());

        // A phone without a camera: the recorder fails at once, with the error and its stage.
        shadowOf(main.getSystemService(CameraManager.class)).removeCamera("0");
        media.show(JavaOnlyMap.of("action", "capture", "type", "video"));
        started = started();
        VideoRecorderActivity broken = Robolectric.buildActivity(VideoRecorderActivity.class, started.intent).setup().get();
        passUntil(broken::isFinishing);
        // Whatever result code and intent the failed screen set are passed back unchanged. The
        // error event then carries code MEDIA_RECORD_FAILED and stage "camera".
        shadowOf(main).receiveResult(started.intent, shadowOf(broken).getResultCode(), shadowOf(broken).getResultIntent());
        ReadableMap error = (ReadableMap) JsSide.events("media-select-error").get(0);
        assertEquals("MEDIA_RECORD_FAILED", error.getString("code"));
        assertEquals("camera", error.getString("stage"));
        // Three shows in this test give three end events, one per selection, whether it was
        // cancelled or failed.
        assertEquals(3, JsSide.events("media-select-end").size());
    }

    @Test
    public void localInfoGivesCityAndAddressOfTheFix() throws Exception {
        LocationManager manager = main.getSystemService(LocationManager.class);
        // Only the GPS provider is enabled, and Places is told which city and address to answer
        // with.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Places.know("深圳市", "福田区福华三路");
        // No fix known yet, asked from a thread without a Looper: the answer comes with the first fix.
        JsPromise info = new JsPromise();
        Thread asker = new Thread(() -> media.getLocalInfo(JavaOnlyMap.of("map", "GMap"), info));
        asker.start();
        // Joining the thread makes sure getLocalInfo has returned. The promise is still pending
        // because no fix exists yet.
        asker.join();
        assertFalse(info.isSettled());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5431);
        fix.setLongitude(114.0579);
        shadowOf(manager).simulateLocation(fix);
        // The fix is simulated, and the main looper is idled so its delivery settles the pending
        // promise.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("深圳市", ((ReadableMap) info.value).getString("city"));
        assertEquals("福田区福华三路", ((ReadableMap) info.value).getString("address"));

        // The memory cache is emptied, and with GPS and network both disabled the second call
        // rejects with INVALID_TYPE.
        com.tallevik.util.MemoryCache.clearAll(null);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        JsPromise off = new JsPromise();
        media.getLocalInfo(JavaOnlyMap.of("map", "GMap"), off);
        assertEquals("INVALID_TYPE", off.code);
    }
}
