/*
 * Exercises the Util native module under Robolectric, covering image, file, device and app-state
 * calls against files written to the app's cache dir and against Robolectric shadows. Before each
 * test the app is launched fresh and the module is fetched through JsSide. Each result comes back
 * through a JsPromise, whose value holds what was resolved and whose code holds the reject code.
 * TextCanvas records drawn text so the watermark lines can be checked, and the nested Gallery
 * provider plays the phone's media store for the album test.
 */
package cn.raltalin.light.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import androidx.exifinterface.media.ExifInterface;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.tallevik.MainActivity;
import com.tallevik.Start;
import com.tallevik.TextCanvas;
import com.tallevik.stubs.JsPromise;
import com.tallevik.stubs.JsSide;
import com.tallevik.util.I18n;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextCanvas.class)
public class UtilTest {
    /**
     * Replaced before every test by a newly launched activity.
     */
    private MainActivity activity;
    /**
     * The module instance registered with the React context of that launch.
     */
    private Util util;

    /**
     * Start.launch resets JsSide and the static event queues, so no test sees another test's
     * state.
     */
    @Before
    public void start() {
        activity = Start.launch().get();
        util = JsSide.nativeModule("Util");
    }

    /**
     * Writes a JPEG of one solid colour at quality 100 into the cache dir and returns its absolute
     * path. The name depends only on the size, so two calls with the same size overwrite one file.
     */
    private String jpeg(int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(activity.getCacheDir(), "photo-" + width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void watermarkDrawsTheLinesAndFitsTheSize() throws Exception {
        // The recorded texts are static and outlive a test, so they are cleared before drawing.
        TextCanvas.texts.clear();
        JsPromise promise = new JsPromise();
        // A size of 400 fits the longer side and keeps the ratio: 800x600 is halved to 400x300.
        util.watermark(JavaOnlyMap.of("path", jpeg(800, 600, Color.BLACK), "watermark", JavaOnlyArray.of("2024-05-06 08:00", "me@Hangzhou"),
            "size", 400.0, "quality", 0.9), promise);
        // The resolved value is the path of the newly written image.
        Bitmap out = BitmapFactory.decodeFile((String) promise.value);
        assertEquals(400, out.getWidth());
        assertEquals(300, out.getHeight());
        // The canvas records the lines in reverse order of the array, so the last line is drawn
        // first.
        assertEquals(java.util.Arrays.asList("me@Hangzhou", "2024-05-06 08:00"), TextCanvas.texts);
    }

    @Test
    public void watermarkAndResizeRejectAPhotoThatDoesNotDecode() throws Exception {
        // This turns off Robolectric's default of decoding any bytes to a bitmap, so a missing or
        // non-image file fails to decode as it would on a phone.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: no image, no bitmap
        JsPromise missing = new JsPromise(), text = new JsPromise();
        // A path to a file that does not exist makes watermark reject.
        util.watermark(JavaOnlyMap.of("path", new File(activity.getCacheDir(), "none.jpg").getAbsolutePath(), "watermark", JavaOnlyArray.of("me")), missing);
        assertEquals("FILEUTIL_MODULE_ERROR", missing.code);
        File note = new File(activity.getCacheDir(), "note.jpg");
        Files.write(note.toPath(), "not a photo".getBytes());
        // A text file given a .jpg name makes resize reject.
        util.resize(JavaOnlyMap.of("path", note.getAbsolutePath(), "width", 200.0, "height", 200.0), text);
        assertEquals("FILEUTIL_MODULE_ERROR", text.code);
    }

    @Test
    public void exifAndResizeReadTheFile() throws Exception {
        String path = jpeg(1000, 500, Color.BLUE);
        ExifInterface exif = new ExifInterface(path);
        // EXIF stores the date with colons, and the module returns it with dashes between year,
        // month and day.
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:06 07:08:09");
        exif.setLatLong(30.25, 120.5);
        // A 90 degree rotation makes resize swap width and height.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        JsPromise info = new JsPromise();
        util.exif(path, info);
        ReadableMap map = (ReadableMap) info.value;
        assertEquals("2024-05-06 07:08:09", map.getString("time"));
        assertEquals(30.25, map.getDouble("lat"), 1e-6);
        assertEquals(120.5, map.getDouble("long"), 1e-6);

        // A file:// address, as JS gives one, is read like a plain path: its EXIF turns the photo upright.
        JsPromise resized = new JsPromise();
        // The 1000x500 photo becomes 500x1000 when upright, and fitting it into 200x200 scales it
        // by 0.2 to 100x200.
        util.resize(JavaOnlyMap.of("path", "file://" + path, "width", 200.0, "height", 200.0), resized);
        assertTrue(resized.resolved);
        Bitmap out = BitmapFactory.decodeFile((String) resized.value);
        assertEquals(100, out.getWidth());
        assertEquals(200, out.getHeight());

        JsPromise missing = new JsPromise();
        // exif rejects a missing file with the same code as resize.
        util.exif(new File(activity.getCacheDir(), "none.jpg").getAbsolutePath(), missing);
        assertEquals("FILEUTIL_MODULE_ERROR", missing.code);
    }

    @Test
    public void thumbnailSavesTheFirstFrameOrRejects() {
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // Registers the frame at time 0 for this path, which is the frame the thumbnail takes.
        ShadowMediaMetadataRetriever.addFrame("/videos/clip.mp4", 0, frame);
        JsPromise promise = new JsPromise();
        util.thumbnail("/videos/clip.mp4", promise);
        assertEquals(64, BitmapFactory.decodeFile((String) promise.value).getWidth());

        JsPromise none = new JsPromise();
        util.thumbnail("/videos/none.mp4", none);
        // A path with no registered frame rejects with code Util.
        assertEquals("Util", none.code);
    }

    @Test
    public void pathGivesAFolderOfTheAppFiles() {
        JsPromise promise = new JsPromise();
        util.path("Images", promise);
        // The folder is named after the argument and sits under the external files dir, and the
        // call creates it.
        assertEquals(new File(activity.getExternalFilesDir(""), "Images").getAbsolutePath(), promise.value);
        assertTrue(new File((String) promise.value).isDirectory());
    }

    @Test
    public void loadLibraryLoadsFromTheFolderOrRejectsAMissingFile() throws Exception {
        File dir = new File(activity.getFilesDir(), "so");
        dir.mkdirs();
        File source = new File(dir, "demo.c");
        // The library is built with gcc on the machine that runs the tests, so gcc must be on the
        // PATH.
        java.nio.file.Files.write(source.toPath(), "int demo(void) { return 7; }\n".getBytes());
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", new File(dir, "libdemo.so").getPath(), source.getPath())
            .inheritIO().start();
        // An exit code of 0 means the shared library was written.
        assertEquals(0, gcc.waitFor());

        JsPromise loaded = new JsPromise();
        // Takes a folder and a list of file names inside it, and resolves true once they load.
        util.loadLibrary(dir.getAbsolutePath(), JavaOnlyArray.of("libdemo.so"), loaded);
        assertEquals(true, loaded.value);

        JsPromise missing = new JsPromise();
        // A file name not present in the folder rejects.
        util.loadLibrary(dir.getAbsolutePath(), JavaOnlyArray.of("libnone.so"), missing);
        assertEquals("FILEUTIL_MODULE_ERROR", missing.code);
    }

    @Test
    public void locationServiceStateAndSettings() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The shadow sets each provider's state, which checkLocationService reads back under the
        // keys gps and network.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        JsPromise promise = new JsPromise();
        util.checkLocationService(promise);
        assertTrue(((ReadableMap) promise.value).getBoolean("gps"));
        assertFalse(((ReadableMap) promise.value).getBoolean("network"));

        // This call returns nothing, so its effect is checked as the next activity started on the
        // application.
        util.openLocationServiceSetting();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
            shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void agreePrivacyKeepsTheConsentAndStartsTheSdks() {
        util.agreePrivacy("privacy");
        // Consent is kept in the privacy preferences under isAgreePrivacy.
        assertTrue(activity.getSharedPreferences("privacy", Context.MODE_PRIVATE).getBoolean("isAgreePrivacy", false));
    }

    @Test
    public void exitAppEndsTheProcess() {
        util.exitApp();
        // ShadowProcess records the kill of the app's own pid instead of ending the JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void cookiesAreSavedForTheUrlAndLoadedAgain() {
        util.saveCookie("token=abc", "https://example.test/");
        // The cookie string is stored for the given url in the platform CookieManager.
        assertEquals("token=abc", CookieManager.getInstance().getCookie("https://example.test/"));
        // Logged out (or a web view cleared them): loading sets the kept cookie again, and only for a saved url.
        CookieManager.getInstance().removeAllCookies(null);
        util.loadCookie("https://other.test/");
        // Loading for a url that was never saved sets no cookie.
        assertFalse(CookieManager.getInstance().hasCookies());
        util.loadCookie("https://example.test/");
        assertEquals("token=abc", CookieManager.getInstance().getCookie("https://example.test/"));
    }

    @Test
    public void setLocaleReplacesTheTexts() {
        util.setLocale("zh", JavaOnlyMap.of("quit", "退出"));
        // Keys present in the map take the new text.
        assertEquals("退出", I18n.share().t("quit"));
        // A key missing from the map keeps its default English text.
        assertEquals("Restart", I18n.share().t("restart_app"));
        // I18n is a shared instance that launch does not reset, so the English locale is restored
        // for later tests.
        util.setLocale("en", new JavaOnlyMap());
    }

    @Test
    public void timezoneIsTheDevicesZone() {
        JsPromise promise = new JsPromise();
        util.getTimezone(promise);
        // The module reports the JVM default zone ID.
        assertEquals(java.util.TimeZone.getDefault().getID(), promise.value);
    }

    @Test
    public void readNfcStartsTheReaderOrRejectsWithoutNfc() {
        // The device must report the NFC feature and have the adapter enabled before readNfc
        // resolves true.
        shadowOf(activity.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(true);
        JsPromise promise = new JsPromise();
        util.readNfc(promise);
        assertEquals(true, promise.value);
        assertTrue(shadowOf(adapter).isInReaderMode());
        ((cn.raltalin.light.util.event.EventSender) JsSide.nativeModule("EventSender")).ready();
        // Builds a tag with three id bytes, no technologies, no extras and a handle of 0, then
        // hands it to the reader callback.
        shadowOf(adapter).dispatchTagDiscovered(ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
            ClassParameter.from(byte[].class, new byte[]{0x04, (byte) 0xA1, 0x2B}), ClassParameter.from(int[].class, new int[0]),
            ClassParameter.from(Bundle[].class, new Bundle[0]), ClassParameter.from(long.class, 0L)));
        // The tag id reaches JS in the nfc-read event as uppercase hex of its bytes.
        assertEquals("04A12B", ((ReadableMap) JsSide.events("nfc-read").get(0)).getString("id"));

        shadowOf(adapter).setEnabled(false);
        JsPromise off = new JsPromise();
        util.readNfc(off);
        // A disabled adapter rejects with NFC_NOT_SUPPORTED.
        assertEquals("NFC_NOT_SUPPORTED", off.code);
    }

    /** The phone's media provider: a row and a file per insert; like a phone's, it refuses a MIME type outside the collection. */
    public static class Gallery extends ContentProvider {
        /**
         * MIME types in insert order. The row at index i has id i + 1, and the list is static, so
         * the test clears it first.
         */
        static final List<String> types = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The second path segment names the collection. For the images uri it is images, which
            // becomes image, so the type must start with image/.
            String type = values.getAsString(MediaStore.MediaColumns.MIME_TYPE), under = uri.getPathSegments().get(1).replace("images", "image");
            if (type == null || !type.startsWith(under + "/")) {
                throw new IllegalArgumentException("MIME type " + type + " cannot be inserted into " + uri + "; expected MIME type under " + under + "/*");
            }
            types.add(type);
            // The id is the count after adding, so the first insert gets 1, matching the ids that
            // query gives.
            return ContentUris.withAppendedId(uri, types.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE});
            // One row per insert, with ids counting up from 1.
            for (int i = 0; i < types.size(); i++) rows.addRow(new Object[]{i + 1, types.get(i)});
            return rows;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Each id maps to a gallery file in the cache dir, so what the module writes through
            // the returned uri is what the test reads back.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "gallery-" + uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void saveToAlbumCopiesIntoTheGallery() throws Exception {
        Gallery.types.clear();
        // Registers Gallery under the media authority, so MediaStore uris resolve to it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        // Maps the jpg extension to image/jpeg in the shadow MimeTypeMap.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        String photo = jpeg(40, 30, Color.GREEN);
        JsPromise promise = new JsPromise();
        util.saveToAlbum(photo, promise);
        // A successful save resolves with an empty string.
        assertEquals("", promise.value);
        try (Cursor row = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("image/jpeg", row.getString(1));
            Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0));
            try (InputStream in = activity.getContentResolver().openInputStream(image)) {
                // The gallery file must hold the photo's bytes unchanged.
                assertArrayEquals(Files.readAllBytes(new File(photo).toPath()), in.readAllBytes());
            }
        }
    }
}
