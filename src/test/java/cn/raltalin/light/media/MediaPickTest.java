/*
 * End-to-end Robolectric tests of the Media native module's pick, crop, file and location flows.
 * AnyVideo answers every MediaMetadataRetriever query with fixed values, and Store is a
 * ContentProvider registered under both the media and docs authorities, serving whatever files a
 * test puts into its static list. A test fills Store, calls the module, takes the activity
 * MainActivity started for a result, builds that screen with Robolectric and clicks through it,
 * hands the screen's result back to MainActivity and waits for media-select-end events on JsSide.
 * Store's list and flag are static and are reset in start() before each test.
 */
package cn.raltalin.light.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.tallevik.MainActivity;
import com.tallevik.R;
import com.tallevik.Places;
import com.tallevik.Start;
import com.tallevik.media.picker.PickerActivity;
import com.tallevik.media.picker.model.Image;
import com.tallevik.media.repository.ImagesLiveData;
import com.tallevik.media.repository.SelectionLiveData;
import com.tallevik.stubs.JsPromise;
import com.tallevik.stubs.JsSide;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.UCropView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Both shadows apply to every test in this class, so any video the code inspects gets AnyVideo's
 * answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaPickTest.AnyVideo.class, Places.class})
public class MediaPickTest {
    /** The phone's video decoder: every video is 1920x1080, 5 s long, with a 64x48 first frame. */
    @Implements(MediaMetadataRetriever.class)
    public static class AnyVideo extends ShadowMediaMetadataRetriever {
        @Implementation
        protected String extractMetadata(int key) {
            // Any key not listed here answers null.
            switch (key) {
                case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO: return "yes";
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH: return "1920";
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT: return "1080";
                // 5000 ms is the duration the viewer test expects each video to get.
                case MediaMetadataRetriever.METADATA_KEY_DURATION: return "5000";
                default: return null;
            }
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            // The frame is the same blank 64x48 bitmap whatever time or option is asked; video
            // thumbnails are checked for this 48 px height.
            return Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        }
    }

    /** The phone's MediaStore and its document app: the files a test puts in, newest first. */
    public static class Store extends ContentProvider {
        record Item(long id, File file, String mime) {}

        /**
         * put inserts at index 0 while ids count up from 1, so the item with id n sits at index
         * size - n: after three puts, id 3 is at 0 and id 1 at 2.
         */
        static final List<Item> items = new ArrayList<>();
        /** No storage permission: the phone refuses to list the media. */
        static boolean refused;

        static Uri put(File file, String mime) {
            Item item = new Item(items.size() + 1, file, mime);
            items.add(0, item);
            if (mime.startsWith("application")) return Uri.parse("content://docs/document/" + item.id);
            return Uri.parse("content://media/external/" + (mime.startsWith("video") ? "video" : "images") + "/media/" + item.id);
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows;
            // A numeric last segment asks for one item and is answered with one row of name, size
            // and path whatever projection was asked for.
            if (uri.getLastPathSegment().matches("\\d+")) {
                File file = items.get(items.size() - Integer.parseInt(uri.getLastPathSegment())).file;
                rows = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.DATA});
                rows.addRow(new Object[]{file.getName(), file.length(), file.getPath()});
                return rows;
            }
            // Only collection paths ending in media or file are listed; refused is checked after
            // the single-item branch, so item lookups still work without permission.
            if (!uri.getPath().matches(".*/(media|file)")) return null;
            if (refused) throw new SecurityException("Permission Denial: reading MediaProvider");
            // The picker's projection: _id, name, bucket, mime, date modified.
            rows = new MatrixCursor(projection);
            // Row values are positional and follow the picker's projection in the order noted
            // above; an images URI skips non-image items, while other collections list all, newest
            // first. The date is a fixed base plus the id, so later puts are newer.
            for (Item item : items) {
                if (uri.getPath().contains("images") && !item.mime.startsWith("image")) continue;
                rows.addRow(new Object[]{item.id, item.file.getName(), "Camera", item.mime, 1700000000L + item.id});
            }
            return rows;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the item's file read-only with the same size - id index; a non-numeric segment
            // would make parseInt throw.
            return ParcelFileDescriptor.open(items.get(items.size() - Integer.parseInt(uri.getLastPathSegment())).file,
                ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        /**
         * The provider is read-only: inserts, deletes and updates change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    MainActivity main;
    Media media;

    @Before
    public void start() {
        // The activity is launched and EventSender marked ready before any flow runs in a test.
        main = Start.launch().get();
        media = JsSide.nativeModule("Media");
        ((cn.raltalin.light.util.event.EventSender) JsSide.nativeModule("EventSender")).ready();
        // The static list and flag outlive a single test, so they are cleared before each one.
        Store.items.clear();
        Store.refused = false;
        // One provider class serves both authorities, matching the two kinds of URI put returns.
        Robolectric.setupContentProvider(Store.class, "media");
        Robolectric.setupContentProvider(Store.class, "docs");
        // Registers the jpg and mp4 extensions so MIME lookups by extension resolve for the test
        // files.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        // Location off: the city lookup each picked image makes answers at once with none.
        LocationManager location = main.getSystemService(LocationManager.class);
        // Both location providers off, as the note above says.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    // A blank JPEG of w x h at quality 90 in the cache directory.
    File photo(String name, int w, int h) throws IOException {
        File file = new File(main.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    // A zero-filled file of the given length: content that is no real media, only its size and
    // name matter.
    File bytes(String name, int bytes) throws IOException {
        File file = new File(main.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    // Up to 500 rounds, each moving the looper clock 20 ms and sleeping 10 ms of real time for
    // background work, so about 10 s of looper time; it returns silently on timeout.
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    ShadowActivity.IntentForResult started() {
        // Idles first so a startActivityForResult posted to the main thread has run; the result is
        // null when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** The picker Media started, with its grid filled from the MediaStore. */
    PickerActivity picker(ShadowActivity.IntentForResult started) throws InterruptedException {
        assertEquals(107, started.requestCode);
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, started.intent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.recyclerImageView);
        // Waits until the adapter holds every Store item and the last position has a view holder,
        // that is, the grid is filled and laid out.
        idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == Store.items.size()
            && grid.findViewHolderForAdapterPosition(Store.items.size() - 1) != null);
        return picker;
    }

    static void tick(PickerActivity picker, int position) throws InterruptedException {
        RecyclerView grid = picker.findViewById(R.id.recyclerImageView);
        idleUntil(() -> grid.findViewHolderForAdapterPosition(position) != null);
        // The selection size and toast count are recorded before the click, and the wait ends when
        // either changes, because a refused tick shows a toast instead of changing the selection.
        int picked = SelectionLiveData.Companion.getInstance().getValue().size(), toasts = ShadowToast.shownToastCount();
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.pickerSelectView).performClick();
        idleUntil(() -> SelectionLiveData.Companion.getInstance().getValue().size() != picked || ShadowToast.shownToastCount() != toasts);
    }

    /** The screen's result handed back to MainActivity, then the events it leads to. */
    void answer(ShadowActivity.IntentForResult started, Activity screen, int events) throws InterruptedException {
        // Passes the screen's own result code and intent to MainActivity, then waits until at
        // least the given number of end events exist.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idleUntil(() -> JsSide.events("media-select-end").size() >= events);
    }

    static ReadableMap result(int index) {
        // The end event's result map; an empty end event, as the tests check with toHashMap, has
        // none.
        return ((ReadableMap) JsSide.events("media-select-end").get(index)).getMap("result");
    }

    @Test
    public void singlePickChosenInTheViewerEndsWithItsCopy() throws Exception {
        // put keeps newest first, so position 0 is new.jpg and position 1 is old.jpg at 300x200.
        Store.put(photo("old.jpg", 300, 200), "image/jpeg");
        Store.put(photo("new.jpg", 400, 300), "image/jpeg");
        // The phone knows where it is: each picked image gets that city and address.
        Places.standAt(main, 31.2304, 121.4737, "上海市", "黄浦区中山东一路1号");
        media.show(JavaOnlyMap.of("action", "pick", "type", "image", "map", "GMap"));
        ShadowActivity.IntentForResult started = started();
        PickerActivity picker = picker(started);

        RecyclerView grid = picker.findViewById(R.id.recyclerImageView);
        // Clicking the image, not its select box, opens the viewer for result with request code
        // 110.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.pickerImageView).performClick();
        ShadowActivity.IntentForResult preview = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(110, preview.requestCode);
        cn.raltalin.light.media.viewer.MediaViewerActivity viewer =
            Robolectric.buildActivity(cn.raltalin.light.media.viewer.MediaViewerActivity.class, preview.intent).setup().get();
        // Cancel then finish in the viewer; once its result reaches the picker, the picker
        // finishes too.
        viewer.findViewById(R.id.pickerCancel).performClick();
        viewer.findViewById(R.id.pickerFinish).performClick();
        shadowOf(picker).receiveResult(preview.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        assertTrue(picker.isFinishing());
        // Two end events are expected: one carrying the result and an empty one, checked at the
        // end.
        answer(started, picker, 2);

        assertEquals(1, JsSide.events("media-select-start").size());
        assertEquals(2, JsSide.events("media-select-end").size());
        ReadableMap image = result(0);
        assertEquals("image", image.getString("type"));
        // Width 300 is old.jpg's, which shows the item at position 1 was the one picked.
        assertEquals(300, image.getInt("width"));
        assertEquals(200, BitmapFactory.decodeFile(image.getString("path")).getHeight());
        assertEquals("上海市", image.getString("city"));
        assertEquals("黄浦区中山东一路1号", image.getString("address"));
        assertEquals(0, ((ReadableMap) JsSide.events("media-select-end").get(1)).toHashMap().size());
    }

    @Test
    public void photoWithItsOwnGpsGetsThePlaceItWasTakenAt() throws Exception {
        File trip = photo("trip.jpg", 300, 200);
        // The GPS position is written into the file before it goes into Store, so the picked copy
        // carries it.
        ExifInterface exif = new ExifInterface(trip.getPath());
        exif.setLatLong(30.2418, 120.1500);
        exif.saveAttributes();
        Store.put(trip, "image/jpeg");
        // The phone stands in Shanghai and JS has asked where it is; the photo was taken in Hangzhou.
        Places.standAt(main, 31.2304, 121.4737, "上海市", "黄浦区中山东一路1号");
        JsPromise here = new JsPromise();
        media.getLocalInfo(JavaOnlyMap.of("map", "GMap"), here);
        // The promise holds its value right after the call, so the lookup settles without idling.
        assertEquals("黄浦区中山东一路1号", ((ReadableMap) here.value).getString("address"));
        // A second place is known for the photo's own coordinates; the result has to give that
        // one, not where the phone stands.
        Places.knowAt(30.2418, 120.1500, "杭州市", "西湖区南山路1号");
        media.show(JavaOnlyMap.of("action", "pick", "type", "image", "map", "GMap"));
        ShadowActivity.IntentForResult started = started();
        PickerActivity picker = picker(started);
        tick(picker, 0);
        picker.findViewById(R.id.pickerFinish).performClick();
        answer(started, picker, 2);

        assertEquals("杭州市", result(0).getString("city"));
        assertEquals("西湖区南山路1号", result(0).getString("address"));
    }

    @Test
    public void placeWithNoCityStillGivesItsAddress() throws Exception {
        // The geocoder knows the street of this place but no city.
        Places.standAt(main, 22.2950, 114.1722, null, "尖沙咀弥敦道1号");
        // The same lookup is made twice, and each answer has to carry the address though the city
        // is null.
        JsPromise here = new JsPromise(), again = new JsPromise();
        media.getLocalInfo(JavaOnlyMap.of("map", "GMap"), here);
        assertEquals("尖沙咀弥敦道1号", ((ReadableMap) here.value).getString("address"));
        media.getLocalInfo(JavaOnlyMap.of("map", "GMap"), again);
        assertEquals("尖沙咀弥敦道1号", ((ReadableMap) again.value).getString("address"));
    }

    @Test
    public void pickWithoutStorageAccessEndsWithTheError() throws Exception {
        Store.put(photo("a.jpg", 300, 200), "image/jpeg");
        // Listing media now throws SecurityException from Store.query.
        Store.refused = true;
        media.show(JavaOnlyMap.of("action", "pick", "type", "image"));
        ShadowActivity.IntentForResult started = started();
        // Built directly instead of through picker(), whose wait for a filled grid would never end
        // here.
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, started.intent).setup().get();
        idleUntil(picker::isFinishing);
        // One end event is awaited; exactly one error and one end event are then expected.
        answer(started, picker, 1);
        assertEquals(1, JsSide.events("media-select-error").size());
        assertEquals(1, JsSide.events("media-select-end").size());
    }

    @Test
    public void aTickIsToldToThePickersSelectionListener() throws Exception {
        Store.put(photo("a.jpg", 300, 200), "image/jpeg");
        media.show(JavaOnlyMap.of("action", "pick", "type", "image"));
        PickerActivity picker = picker(started());
        // The log is cleared first so only what the tick writes under the picker tag is checked.
        ShadowLog.clear();
        tick(picker, 0);
        assertTrue(ShadowLog.getLogsForTag("picker").stream().anyMatch(log -> log.msg.contains("Choose picture [")));
    }

    @Test
    public void multiplePickEndsWithEachItemAndRefusesOneTooMany() throws Exception {
        // After these puts the order is clip at position 0, b.jpg at 1 and a.jpg at 2.
        Store.put(photo("a.jpg", 300, 200), "image/jpeg");
        Store.put(photo("b.jpg", 400, 300), "image/jpeg");
        File clip = bytes("clip.mp4", 4096);
        Store.put(clip, "video/mp4");
        media.show(JavaOnlyMap.of("action", "pick", "type", "*", "multiple", true, "maxCount", 2, "map", "GMap"));
        ShadowActivity.IntentForResult started = started();
        PickerActivity picker = picker(started);
        // Ticks a.jpg, then the clip; the third tick, b.jpg, goes over maxCount 2 and is refused
        // with a toast.
        tick(picker, 2);
        tick(picker, 0);
        tick(picker, 1);
        assertEquals("You can choose up to 2 items", ShadowToast.getTextOfLatestToast());
        assertEquals("2", ((android.widget.TextView) picker.findViewById(R.id.pickerSelectCount)).getText().toString());
        picker.findViewById(R.id.pickerFinish).performClick();
        // Three end events: one per picked item, in tick order, and the empty end.
        answer(started, picker, 3);

        assertEquals(3, JsSide.events("media-select-end").size());
        ReadableMap image = result(0), video = result(1);
        assertEquals("image", image.getString("type"));
        assertEquals(300, BitmapFactory.decodeFile(image.getString("path")).getWidth());
        assertEquals("video", video.getString("type"));
        // The video arrives as a copy of the same length; its thumbnail is AnyVideo's 48 px high
        // frame.
        assertEquals(clip.length(), new File(video.getString("path")).length());
        assertEquals(48, BitmapFactory.decodeFile(video.getString("thumbnail")).getHeight());
        assertTrue(JsSide.events("media-select-error").isEmpty());
    }

    @Test
    public void videoOverMaxSizeIsCompressedFirst() throws Exception {
        // 3 * 1024 * 1024 / 2 gives 1,572,864 bytes, which this test expects to count as over
        // maxSize 1 and so be sent to compression.
        File big = bytes("big.mp4", 3 * 1024 * 1024 / 2);
        Store.put(big, "video/mp4");
        media.show(JavaOnlyMap.of("action", "pick", "type", "video", "maxSize", 1));
        ShadowActivity.IntentForResult started = started();
        PickerActivity picker = picker(started);
        tick(picker, 0);
        picker.findViewById(R.id.pickerFinish).performClick();
        answer(started, picker, 2);

        // The conversion reports an error, yet the pick still ends with a result.
        assertEquals("media-convert-large-video", ((ReadableMap) JsSide.events("media-select-error").get(0)).getString("type"));
        File compressed = new File(result(0).getString("path"));
        // The copy of the pick and the compressed video made from it.
        assertEquals(2, compressed.getParentFile().list().length);
        assertEquals(big.length(), compressed.length());
        assertEquals(2, JsSide.events("media-select-end").size());
    }

    @Test
    public void cropEndsWithTheCroppedPath() throws Exception {
        File shot = photo("shot.jpg", 400, 300);
        JsPromise crop = new JsPromise();
        // Crop on its own with a 200x100 target; the promise is settled as soon as the crop screen
        // is started.
        media.crop(JavaOnlyMap.of("path", shot.getPath(), "width", 200, "height", 100), crop);
        assertTrue("crop settles its promise once the crop screen starts", crop.isSettled());
        String cropped = cropAs(main, started(), 200, 100);
        assertEquals(cropped, result(0).getString("path"));
        // The crop result plus the empty end make two end events.
        assertEquals(2, JsSide.events("media-select-end").size());

        // A single pick with cropping: the picked image goes to the crop screen, which gives its path.
        Store.put(shot, "image/jpeg");
        media.show(JavaOnlyMap.of("action", "pick", "type", "image", "cropping", true, "map", "GMap"));
        ShadowActivity.IntentForResult started = started();
        PickerActivity picker = picker(started);
        tick(picker, 0);
        picker.findViewById(R.id.pickerFinish).performClick();
        // The picker's result is handed over by hand instead of through answer(), because the end
        // events come only after the crop; the wait is for the crop screen to start.
        shadowOf(main).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        cropped = cropAs(main, started(), 300, 300);
        // Index 2 follows the two end events of the first crop; the pick and its empty end bring
        // the total to four.
        assertEquals(cropped, result(2).getString("path"));
        assertEquals("image", result(2).getString("type"));
        assertEquals(4, JsSide.events("media-select-end").size());
    }

    @Test
    public void olderMediaModuleCropOnItsOwnEndsWithTheCroppedPath() throws Exception {
        // The older module is built directly on the JsSide context, and its crop is given only a
        // path, with no target size.
        com.tallevik.media.Media older = new com.tallevik.media.Media(JsSide.context);
        JsPromise crop = new JsPromise();
        older.crop(JavaOnlyMap.of("path", photo("shot.jpg", 400, 300).getPath()), crop);
        assertTrue(crop.isSettled());
        String cropped = cropAs(main, started(), 300, 300);
        assertEquals(cropped, result(0).getString("path"));
        assertEquals(2, JsSide.events("media-select-end").size());
    }

    /**
     * uCrop's crop screen, started as Media starts it, shows the photo to crop. Its crop math needs real
     * bitmaps and matrices, which Robolectric's legacy graphics don't give (see README), so the w x h crop
     * is then written and returned in its place, with its size in the result as uCrop gives it.
     */
    static String cropAs(MainActivity main, ShadowActivity.IntentForResult started, int w, int h) throws Exception {
        // 108 is the request code both crop flows are expected to use.
        assertEquals(108, started.requestCode);
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, started.intent).setup().get();
        UCropView view = crop.findViewById(com.yalantis.ucrop.R.id.ucrop);
        // The crop screen is given time to load the photo before the crop is faked.
        idleUntil(() -> view.getCropImageView().getDrawable() != null);
        assertNotNull("the crop screen shows the photo", view.getCropImageView().getDrawable());
        // The output URI comes from the intent Media started, so the faked crop lands at the path
        // Media told uCrop to write.
        Uri output = started.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with the output URI and its width and height as extras, as uCrop returns them.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output)
            .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, w).putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, h));
        return output.getPath();
    }

    @Test
    public void filePickEndsWithPathNameAndSize() throws Exception {
        File report = bytes("report.pdf", 5000);
        // Store returns a docs URI for an application type, and its item query gives the display
        // name and size read here.
        Uri document = Store.put(report, "application/pdf");
        media.show(JavaOnlyMap.of("action", "file"));
        ShadowActivity.IntentForResult started = started();
        // The file flow starts ACTION_GET_CONTENT with request code 111, and the test answers it
        // with the document URI.
        assertEquals(111, started.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(document));

        // Read with no idling, so this flow emits its events while the result is being handled.
        ReadableMap file = result(0);
        assertEquals("file", file.getString("type"));
        assertEquals("report.pdf", file.getString("name"));
        assertEquals(5000, file.getDouble("fileSize"), 0);
        // The file is copied under a path that keeps the .pdf extension, with all 5000 bytes.
        assertTrue(file.getString("path").endsWith(".pdf"));
        assertEquals(5000, new File(file.getString("path")).length());
        assertEquals(2, JsSide.events("media-select-end").size());
    }

    @Test
    public void cancelledPickEndsWithTheEmptyEndAlone() throws Exception {
        Store.put(photo("a.jpg", 300, 200), "image/jpeg");
        media.show(JavaOnlyMap.of("action", "pick", "type", "image"));
        ShadowActivity.IntentForResult started = started();
        PickerActivity picker = picker(started);
        // Cancel ends with one empty end event and no start or error events.
        picker.findViewById(R.id.pickerCancel).performClick();
        answer(started, picker, 1);
        assertEquals(1, JsSide.events("media-select-end").size());
        assertEquals(0, ((ReadableMap) JsSide.events("media-select-end").get(0)).toHashMap().size());
        assertTrue(JsSide.events("media-select-start").isEmpty());
        assertTrue(JsSide.events("media-select-error").isEmpty());
    }

    @Test
    public void viewerGivesEachVideoItsDurationAndPlaysTheLastTappedVideo() throws Exception {
        ArrayList<Image> videos = new ArrayList<>();
        for (String name : new String[]{"a.mp4", "b.mp4"}) {
            File clip = bytes(name, 4096);
            // Each video goes into the viewer's data with duration 0, for the lookup to fill in.
            videos.add(new Image(ContentUris.parseId(Store.put(clip, "video/mp4")), name, clip.getPath(), "video/mp4", 0));
        }
        ImagesLiveData.Companion.getInstance().setValue(videos);
        SelectionLiveData.Companion.getInstance().setValue(new ArrayList<>());
        // The duration lookups wait behind a busy background task until the user has swiped on.
        CountDownLatch busy = new CountDownLatch(1), done = new CountDownLatch(1);
        // AsyncTask.execute runs tasks one at a time in order, so this task blocks everything
        // queued after it until busy counts down.
        AsyncTask.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        org.robolectric.android.controller.ActivityController<cn.raltalin.light.media.viewer.MediaViewerActivity> viewer =
            Robolectric.buildActivity(cn.raltalin.light.media.viewer.MediaViewerActivity.class, new Intent().putExtra("index", 0)).setup();
        ViewPager pager = viewer.get().findViewById(R.id.pagerView);
        pager.setCurrentItem(1);
        busy.countDown();
        // Queued last, so done counts down only after every task queued before it, the duration
        // lookups among them, has run.
        AsyncTask.execute(done::countDown);
        done.await(5, TimeUnit.SECONDS);
        assertEquals(Long.valueOf(5000), videos.get(0).getDuration());

        // Play on one page, then on the other: the player shows on the page tapped last only.
        ViewGroup first = (ViewGroup) pager.getChildAt(0), second = (ViewGroup) pager.getChildAt(1);
        // Tapping play on page one, then on page two, should leave page one with two children and
        // the player at index 2 on page two only.
        first.getChildAt(1).performClick();
        second.getChildAt(1).performClick();
        assertEquals(2, first.getChildCount());
        assertNotNull(((StyledPlayerView) second.getChildAt(2)).getPlayer());
        // Takes the viewer through pause, stop and destroy so it ends before the test returns.
        viewer.pause().stop().destroy();
    }
}
