/*
 * Robolectric tests of RecordingManager, registered as the "RecordingView" native module. Each
 * test renders a RecordingView for store S1 and form F2, clicks its children, and reads the events
 * recorded in JsSide.calls. The microphone is faked through ShadowAudioRecord and playback goes
 * through ShadowMediaPlayer. The promise-based calls are run by settle, which idles the main
 * looper so work they posted gets to run.
 */
package cn.raltalin.light.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.tallevik.MainActivity;
import com.tallevik.Start;
import com.tallevik.stubs.JsPromise;
import com.tallevik.stubs.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.raltalin.light.util.event.EventSender;

@RunWith(RobolectricTestRunner.class)
public class RecordingManagerTest {
    private MainActivity activity;
    private RecordingManager recording;

    @Before
    public void start() {
        activity = Start.launch().get();
        ((EventSender) JsSide.nativeModule("EventSender")).ready();
        recording = JsSide.nativeModule("RecordingView");
    }

    @Test
    public void recordsTheMicrophoneIntoAWavAndReportsIt() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the microphone gives one second of 8 kHz 16-bit samples, then silence
        byte[] second = new byte[16000];
        // The i*7 pattern makes the bytes vary, so the byte-for-byte comparison with the WAV data
        // below is meaningful.
        for (int i = 0; i < second.length; i++) second[i] = (byte) (i * 7);
        // A one-element array so the anonymous source can advance the shared read position.
        int[] given = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Once all 16,000 bytes are handed out, n becomes 0 and every later read returns
                // nothing. That is why the file holds exactly this one second.
                int n = Math.min(size, second.length - given[0]);
                System.arraycopy(second, given[0], data, offset, n);
                given[0] += n;
                return n;
            }
        });
        RecordingView view = render();
        // Child 1 starts recording, and with no microphone permission the same click produces
        // onPermissionError instead.
        view.getChildAt(1).performClick();
        // Waits up to 500 x 20 ms, about 10 s of real time, for the recording thread to read every
        // sample.
        for (int i = 0; i < 500 && given[0] < second.length; i++) Thread.sleep(20);
        assertEquals(true, settle(recording::stop).value);

        List<Object> saved = events("onFileSaved");
        String path = ((JavaOnlyMap) saved.get(0)).getString("path");
        // The file name is built from storeId and formId followed by digits.
        assertTrue(path, new File(path).getName().matches("S1_F2_\\d+\\.wav"));
        byte[] wav = new byte[(int) new File(path).length()];
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            file.readFully(wav);
        }
        assertEquals("RIFF", new String(wav, 0, 4));
        // A standard WAV header is 44 bytes, and bytes 40 and 41 are the low half of the
        // little-endian data size. 16,000 is 0x3E80, so they read 0x80 and 0x3E.
        assertEquals(16000, (wav[40] & 0xFF) | (wav[41] & 0xFF) << 8);
        assertArrayEquals(second, Arrays.copyOfRange(wav, 44, wav.length));

        // the phone's media service reads the duration of the file
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        JavaOnlyMap info = (JavaOnlyMap) settle(p -> recording.getAudioInfo(path, p)).value;
        assertEquals(1000.0, info.getDouble("duration"), 0);
        // The end time must match the file's last-modified time to within 1000 ms.
        assertEquals((double) new File(path).lastModified(), info.getDouble("endTime"), 1000);
    }

    @Test
    public void recordingNeedsTheMicrophoneAndStopNeedsAView() {
        // Stop with no view rendered resolves false.
        assertEquals(false, settle(recording::stop).value);
        RecordingView view = render();
        view.getChildAt(1).performClick();
        view.getChildAt(2).performClick();
        // Without RECORD_AUDIO, child 1 reports onPermissionError and child 2 reports onListPress,
        // in that order and with no other events.
        assertEquals(Arrays.asList("onPermissionError", "onListPress"), eventNames());
    }

    @Test
    public void playsARecordingUntilItEndsOrStops() {
        // With nothing playing, stopPlay resolves false.
        assertEquals(false, settle(recording::stopPlay).value);
        String path = new File(activity.getExternalFilesDir("Audios"), "a.wav").getPath();
        // The registered media is 1000 ms long, and the create listener collects each player's
        // shadow in creation order.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        assertEquals(true, settle(p -> recording.startPlay(path, p)).value);
        idle(500);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // After 1100 ms in total the 1000 ms clip has ended, which gives exactly one
        // "record-stop-play" event.
        idle(600);
        assertEquals(1, JsSide.events("record-stop-play").size());

        settle(p -> recording.startPlay(path, p));
        idle(500);
        assertEquals(true, settle(recording::stopPlay).value);
        // The second play creates a second player, and stopping it leaves that player in END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        // A file with no registered media makes startPlay reject with E_AUDIO_PLAY_ERROR.
        assertEquals("E_AUDIO_PLAY_ERROR", settle(p -> recording.startPlay("/none.wav", p)).code);
    }

    /** The RN screen renders a RecordingView for store S1 and form F2. */
    private RecordingView render() {
        // Creates the view with tag 7 and only the storeId and formId props. It is set as the
        // activity's content, and the looper is idled so work posted on attach runs.
        RecordingView view = recording.createView(7, new ThemedReactContext(JsSide.context, activity),
            new ReactStylesDiffMap(JavaOnlyMap.of("storeId", "S1", "formId", "F2")), null, null);
        activity.setContentView(view);
        idle(0);
        return view;
    }

    private static List<Object> events(String name) {
        List<Object> bodies = new ArrayList<>();
        for (JsSide.Call call : JsSide.calls) {
            // Keeps only receiveEvent calls whose second argument is the event name and collects
            // their third argument, the body.
            if (call.method.equals("receiveEvent") && call.args.get(1).equals(name)) bodies.add(call.args.get(2));
        }
        return bodies;
    }

    private static List<Object> eventNames() {
        List<Object> names = new ArrayList<>();
        for (JsSide.Call call : JsSide.calls) if (call.method.equals("receiveEvent")) names.add(call.args.get(1));
        return names;
    }

    private static JsPromise settle(java.util.function.Consumer<JsPromise> call) {
        JsPromise promise = new JsPromise();
        call.accept(promise);
        // Idling with zero time runs work already due on the main looper, which lets promises that
        // settle there settle. A promise settled later stays pending in the returned object.
        idle(0);
        return promise;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
