/*
 * Robolectric tests for MediaPickerModule: picking from the media grid, taking photos and videos,
 * the QR and size helpers, and the preview screen. Two shadows replace platform parts: AnyFrame
 * answers every video-frame request with a 64x48 bitmap unless noFrame is set, and TextCanvas
 * records drawn text. Store is registered under the "media" authority, so the picker's queries get
 * whatever rows a test puts in its static cursor. Each test calls a module method with a
 * JsPromise, plays the started activity itself, and hands its result to MainActivity through
 * answer or receiveResult, which settles the promise.
 */
package com.tallevik.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.karumi.dexter.DexterActivity;
import com.tallevik.MainActivity;
import com.tallevik.R;
import com.tallevik.Start;
import com.tallevik.TextCanvas;
import cn.raltalin.light.media.VideoRecorderActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaPickerModuleTest.AnyFrame.class, com.tallevik.TextCanvas.class})
public class MediaPickerModuleTest {
    /** Stands in for the phone's video decoder: every video has a 64x48 frame (none while noFrame). */
    @Implements(MediaMetadataRetriever.class)
    public static class AnyFrame extends ShadowMediaMetadataRetriever {
        /**
         * This flag is static so a test can switch it; start resets it to false before each test.
         */
        static boolean noFrame;

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            // Null represents a video whose frame cannot be read.
            return noFrame ? null : Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        }
    }

    /** The phone's MediaStore: the rows a test puts in. */
    public static class Store extends ContentProvider {
        /**
         * Each test sets this before registering the provider. Every query returns this same
         * cursor, whatever its uri, projection or selection.
         */
        static MatrixCursor rows;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Setting the query uri as the cursor's notification uri lets a later notifyChange on
            // it reach observers of this cursor.
            rows.setNotificationUri(getContext().getContentResolver(), uri);
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes are ignored: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    ActivityController<MainActivity> app;
    MainActivity main;
    MediaPickerModule module;

    @Before
    public void start() {
        app = Start.launch();
        main = app.get();
        module = JsSide.nativeModule("MediaPickerModule");
        // Reset here because the flag is static and would otherwise carry over from the previous
        // test.
        AnyFrame.noFrame = false;
    }

    // Builds MediaStore-style rows. Names ending in .mp4 get media_type 3 and video/mp4, others 1
    // and image/jpeg. The id is the name's hashCode, and date, bucket and duration are the same on
    // every row.
    static MatrixCursor rows(File... files) {
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "_data", "date_added", "media_type", "mime_type", "title",
            "_size", "bucket_display_name", "bucket_id", "duration"});
        for (File file : files) {
            boolean video = file.getName().endsWith(".mp4");
            rows.addRow(new Object[]{(long) file.getName().hashCode(), file.getPath(), 1700000000L, video ? 3 : 1,
                video ? "video/mp4" : "image/jpeg", file.getName(), file.length(), "Camera", "7", 5000L});
        }
        return rows;
    }

    /** The picker pick started, with its grid filled from the MediaStore rows. */
    PickerActivity picker(int count) throws InterruptedException {
        // peek leaves the request queued so answer can take it later.
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, started.intent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.photo_list);
        // Waits until the adapter holds count items and the last one has a view holder, so the
        // test can click any row.
        idleUntil(() -> grid.getAdapter().getItemCount() == count && grid.findViewHolderForAdapterPosition(count - 1) != null);
        return picker;
    }

    static File image(Context ctx, String name, int w, int h, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(ctx.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The request the module started, answered the way MainActivity passes a result on. */
    ShadowActivity.IntentForResult answer(int resultCode, Intent data) {
        // get removes the entry from the queue, so each started request is answered once.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(started.intent, resultCode, data);
        return started;
    }

    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds. It returns without failing, leaving the
        // asserts that follow to catch a timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void pickReturnsTheChosenPhotoAndVideo() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File photo = image(main, "photo.jpg", 1200, 800, Color.BLUE);
        File video = new File(main.getCacheDir(), "clip.mp4");
        // The video is 2048 zero bytes; its frame comes from AnyFrame, not from the file's
        // contents.
        try (OutputStream out = new FileOutputStream(video)) { out.write(new byte[2048]); }
        Store.rows = new MatrixCursor(new String[]{"_id", "_data", "date_added", "media_type", "mime_type", "title",
            "_size", "bucket_display_name", "bucket_id", "duration"});
        Store.rows.addRow(new Object[]{1L, video.getPath(), 1700000100L, 3, "video/mp4", "clip", video.length(), "Camera", "7", 5000L});
        Store.rows.addRow(new Object[]{2L, photo.getPath(), 1700000000L, 1, "image/jpeg", "photo", photo.length(), "Camera", "7", 0L});
        Robolectric.setupContentProvider(Store.class, "media");

        JsPromise promise = new JsPromise();
        // The first argument caps how many items may be chosen, as the "(2/9)" label below shows
        // for 2 chosen.
        module.pick(9, 3, promise);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaPickerModule.PICK_REQ, started.requestCode);
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, started.intent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.photo_list);
        idleUntil(() -> grid.getAdapter().getItemCount() == 2 && grid.findViewHolderForAdapterPosition(1) != null);
        // Clicking position 1 before position 0 sets the selection order; the result lists the
        // image first.
        for (int i = 1; i >= 0; i--) {
            grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.select_tap).performClick();
        }
        assertEquals("选择(2/9)", picker.btnDone.getText().toString());
        picker.btnDone.performClick();
        idleUntil(picker::isFinishing);
        // The picker's own result code and Intent go to MainActivity under the request the module
        // started.
        shadowOf(main).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        JavaOnlyArray result = (JavaOnlyArray) promise.value;
        assertEquals(2, result.size());
        ReadableMap first = result.getMap(0), second = result.getMap(1);
        assertEquals("image", first.getString("type"));
        // The 1200x800 photo comes back scaled to a 1000-pixel width with its ratio kept: 800 ×
        // 1000 / 1200 = 666.67, cut to 666.
        assertEquals(1000, first.getInt("width"));
        assertEquals(666, first.getInt("height"));
        assertEquals(1000, BitmapFactory.decodeFile(first.getString("path")).getWidth());
        assertEquals("video", second.getString("type"));
        // The video is returned at its full 2048 bytes, and its thumbnail file holds the AnyFrame
        // frame.
        assertEquals(2048, new File(second.getString("path")).length());
        assertTrue(new File(second.getString("thumbnail")).length() > 0);
    }

    @Test
    public void pickedVideoWithNoFrameIsLeftOut() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File video = new File(main.getCacheDir(), "broken.mp4");
        try (OutputStream out = new FileOutputStream(video)) { out.write(new byte[2048]); }
        Store.rows = rows(video, image(main, "photo.jpg", 600, 400, Color.BLUE));
        Robolectric.setupContentProvider(Store.class, "media");
        // Every frame request now returns null, so the video has no thumbnail.
        AnyFrame.noFrame = true;

        JsPromise promise = new JsPromise();
        module.pick(9, 3, promise);
        PickerActivity picker = picker(2);
        RecyclerView grid = picker.findViewById(R.id.photo_list);
        for (int i = 0; i < 2; i++) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.select_tap).performClick();
        picker.btnDone.performClick();
        idleUntil(picker::isFinishing);
        answer(shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        JavaOnlyArray result = (JavaOnlyArray) promise.value;
        // The video with no readable frame is dropped, leaving only the image.
        assertEquals(1, result.size());
        assertEquals("image", result.getMap(0).getString("type"));
    }

    @Test
    public void photoTakenWhileThePickerIsOpenShowsInTheGrid() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File old = image(main, "old.jpg", 60, 40, Color.BLUE);
        Store.rows = rows(old);
        Robolectric.setupContentProvider(Store.class, "media");
        module.pick(9, 1, new JsPromise());
        PickerActivity picker = picker(1);

        Store.rows = rows(image(main, "new.jpg", 60, 40, Color.RED), old);
        // The cursor now has the new row as well, and notifyChange on the external Files uri makes
        // the open picker show both rows without reopening.
        main.getContentResolver().notifyChange(MediaStore.Files.getContentUri("external"), null);
        RecyclerView grid = picker.findViewById(R.id.photo_list);
        idleUntil(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void takePhotoIsResizedWatermarkedAndCopiedToTheGallery() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The name stored under userName in the "userName" preferences ends the watermark text.
        main.getSharedPreferences("userName", Context.MODE_PRIVATE).edit().putString("userName", "Ann").commit();
        JsPromise promise = new JsPromise();
        module.take(1, promise);
        // Idling lets the permission check run and the camera Intent be started.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes the shot where the FileProvider uri points (root "app_files").
        File shot = image(main, "shot.jpg", 1600, 1200, Color.DKGRAY);
        // The uri path begins with "/app_files/". Stripping it gives the file name under the
        // external files dir, where the shot must be for the module to find it.
        assertTrue(shot.renameTo(new File(main.getExternalFilesDir(null), output.getPath().replace("/app_files/", ""))));
        // Clearing the recorded texts makes index 0 this photo's watermark.
        TextCanvas.texts.clear();
        answer(Activity.RESULT_OK, null);

        ReadableMap photo = ((ReadableArray) promise.value).getMap(0);
        // 1600x1200 scaled to a 1000-pixel width: 1200 × 1000 / 1600 = 750.
        assertEquals(1000, photo.getInt("width"));
        assertEquals(750, photo.getInt("height"));
        assertEquals(750, BitmapFactory.decodeFile(photo.getString("path")).getHeight());
        // The watermark is a date-time stamp, two spaces, then the user name.
        assertTrue(TextCanvas.texts.get(0), TextCanvas.texts.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  Ann"));
        // Exactly one copy of the photo lands in the gallery folder under external storage.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "ShotEyes").list().length);
    }

    @Test
    public void takeVideoRecordsForTheSetDuration() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        JsPromise set = new JsPromise();
        module.setDuration(30, set);
        // setDuration resolves with the value it stored, which take then passes to the recorder.
        assertEquals(30, set.value);
        JsPromise promise = new JsPromise();
        module.take(2, promise);
        shadowOf(Looper.getMainLooper()).idle();

        Intent recorder = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(VideoRecorderActivity.class.getName(), recorder.getComponent().getClassName());
        assertEquals(30, recorder.getIntExtra("duration", 0));
        File video = new File(main.getExternalFilesDir(null), "recorded.mp4");
        try (OutputStream out = new FileOutputStream(video)) { out.write(new byte[4096]); }
        // The recorder answers with the recorded file in a "path" extra, and the module resolves
        // with that same path.
        answer(Activity.RESULT_OK, new Intent().putExtra("path", video.getPath()));

        ReadableMap result = ((ReadableArray) promise.value).getMap(0);
        assertEquals(video.getPath(), result.getString("path"));
        // The thumbnail's height of 48 comes from AnyFrame's 64x48 frame.
        assertEquals(48, BitmapFactory.decodeFile(result.getString("thumbnail")).getHeight());
    }

    @Test
    public void cancelRefusalAndBadDurationReject() {
        JsPromise pick = new JsPromise();
        module.pick(1, 1, pick);
        // A cancelled pick rejects with the cancel code.
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("E_ACTION_CANCELLED", pick.code);

        JsPromise take = new JsPromise();
        module.take(1, take);
        shadowOf(Looper.getMainLooper()).idle();
        // No camera permissions are granted in this test, so take goes through Dexter, whose
        // activity is started from the application. Denying every permission it asked for rejects
        // take.
        Intent ask = shadowOf(main.getApplication()).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, android.content.pm.PackageManager.PERMISSION_DENIED);
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode, asked, denied);
        assertEquals("E_CAMERA_PERMISSIONS_NOT_GRANTE", take.code);

        JsPromise duration = new JsPromise();
        // A null duration rejects instead of being stored.
        module.setDuration(null, duration);
        assertEquals("E_SET_VIDEO_MAX_DURATION", duration.code);
    }

    @Test
    public void resultWithNoCallWaitingIsLeftAlone() {
        // e.g. the picker answers a module made again while it was open
        main.startActivityForResult(new Intent(main, PickerActivity.class), MediaPickerModule.PICK_REQ);
        answer(Activity.RESULT_CANCELED, null);
        JsPromise pick = new JsPromise();
        module.pick(1, 1, pick);
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("E_ACTION_CANCELLED", pick.code);
    }

    @Test
    public void qrcodeDecodesBackToTheText() throws Exception {
        JsPromise promise = new JsPromise();
        module.qrcode("门店 42: https://example.org/s?id=42", promise);
        // The module resolves with a Base64 PNG, which is decoded to pixels and read back with the
        // QRCodeReader from ZXing.
        byte[] png = Base64.decode((String) promise.value, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(
            new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        // The generated image is 800 pixels wide.
        assertEquals(800, bitmap.getWidth());
        assertEquals("门店 42: https://example.org/s?id=42", new QRCodeReader().decode(binary).getText());
    }

    @Test
    public void sizeReadsTheImageBounds() throws Exception {
        File file = image(main, "size.jpg", 321, 123, Color.GREEN);
        JsPromise plain = new JsPromise(), uri = new JsPromise();
        module.size(file.getPath(), plain);
        module.size("file://" + file.getPath(), uri);
        assertEquals(321, ((ReadableMap) plain.value).getInt("width"));
        assertEquals(123, ((ReadableMap) uri.value).getInt("height"));
    }

    @Test
    public void viewOpensThePreviewOnTheChosenItem() throws Exception {
        File photo = image(main, "a.jpg", 40, 30, Color.RED);
        JsPromise promise = new JsPromise();
        module.view(JavaOnlyArray.of(
            JavaOnlyMap.of("type", "image", "path", photo.getPath()),
            JavaOnlyMap.of("type", "video", "path", "/sdcard/v.mp4", "thumbnail", photo.getPath())), 1, promise);
        // view resolves at once, before the preview is built.
        assertTrue(promise.resolved);

        Intent intent = shadowOf(main).getNextStartedActivity();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        ViewPager pager = preview.pager;
        assertEquals(2, pager.getAdapter().getCount());
        // The pager opens on index 1, the position passed to view, out of the two items given.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(photo.getPath(), ((com.tallevik.mediapicker.entity.Video)
            intent.<com.tallevik.mediapicker.entity.Media>getParcelableArrayListExtra("KEY_IMAGES_TO_VIEW").get(1)).getThumbnail());
    }

    @Test
    public void viewWithNoScreenRejects() {
        // Destroying MainActivity leaves the module with no screen, so view rejects with the
        // cancel code instead of starting the preview.
        app.pause().stop().destroy();
        JsPromise promise = new JsPromise();
        module.view(JavaOnlyArray.of(JavaOnlyMap.of("type", "image", "path", "/sdcard/a.jpg")), 0, promise);
        assertEquals("E_ACTION_CANCELLED", promise.code);
    }
}
