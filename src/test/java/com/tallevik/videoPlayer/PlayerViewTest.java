/*
 * Tests the RCTVideoPlayerView component, which plays a stream through GSYVideoPlayer for type 0
 * or through the Ulu camera SDK for type 1 on older Android versions. Each test renders a
 * PlayerView under the activity content and drives it with the commands JS sends through
 * receiveCommand, idling the main looper after each one. The players appear as direct children of
 * the window's decor view, where find looks for them. ShadowJAYNetPlay reports the camera's first
 * frame and records PTZ moves and talk audio per stream, and TextCanvas records watermark text.
 */
package com.tallevik.videoPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dramerio.play.UluCamera;
import com.dramerio.play.UluPlayerView;
import com.dramerio.play.UluVideoHistory;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.karumi.dexter.Dexter;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.tallevik.MainActivity;
import com.tallevik.Start;
import com.tallevik.TextCanvas;
import com.tallevik.stubs.JsSide;
import com.tallevik.stubs.ShadowJAYNetPlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextCanvas.class)
public class PlayerViewTest {
    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private PlayerViewManager manager;

    @Before
    public void start() {
        // a new process has no player yet
        ReflectionHelpers.setStaticField(Player.class, "instance", null);
        ReflectionHelpers.setStaticField(DramerioPlayer.class, "instance", null);
        // Dexter keeps a static instance as well, so it is reset along with the two players.
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
        app = Start.launch();
        activity = app.get();
        // READ_PHONE_STATE lets the camera player start;
        // aCameraThePhoneIsRefusedCapturesAndMovesNothing denies it again.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        manager = JsSide.viewManager(((ReactApplication) activity.getApplication())
            .getReactNativeHost().getReactInstanceManager(), "RCTVideoPlayerView");
    }

    @Test
    public void playsAStreamCapturesItAndGoesFullScreen() {
        PlayerView view = render();
        play(view, 0);
        StandardGSYVideoPlayer player = find(StandardGSYVideoPlayer.class);
        assertEquals(StandardGSYVideoPlayer.CURRENT_STATE_PLAYING, player.getCurrentState());
        // 320 px is the width render gives the view, so the player fills it.
        assertEquals(320, player.getWidth());

        // The "shot" subdirectory is not created beforehand, so capture has to make it.
        File jpeg = new File(activity.getExternalFilesDir("Screenshots"), "shot/cam1.jpg");
        TextCanvas.texts.clear();
        capture(view, "file://" + jpeg.getPath());
        // The watermark joins the store and camera names with full-width parentheses.
        assertEquals(Arrays.asList("Store 9 （Gate）"), TextCanvas.texts);
        // 180 is the view's height, so the capture is taken at the player's on-screen size.
        assertEquals(180, BitmapFactory.decodeFile(jpeg.getPath()).getHeight());

        command(view, PlayerViewManager.COMMAND_FULLSCREEN, JavaOnlyArray.of());
        // Going full screen requests landscape and adds the GSY full-screen view to the window.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(activity.findViewById(GSYVideoManager.FULLSCREEN_ID) != null);
        // Back leaves full screen rather than the activity, restoring portrait while playback
        // continues.
        activity.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(null, activity.findViewById(GSYVideoManager.FULLSCREEN_ID));
        assertEquals(StandardGSYVideoPlayer.CURRENT_STATE_PLAYING, player.getCurrentState());

        command(view, PlayerViewManager.COMMAND_DESTROY, JavaOnlyArray.of());
        assertEquals(null, find(StandardGSYVideoPlayer.class));
        // DESTROY removes the player from the window and returns it to its normal state.
        assertEquals(StandardGSYVideoPlayer.CURRENT_STATE_NORMAL, player.getCurrentState());
        // the next back press is the app's again, not the gone player's
        activity.onBackPressed();
    }

    @Test
    public void playsTheCameraThroughItsSdkBelowAndroidP() {
        // With SDK_INT set to 27 at creation, the type 1 stream goes to the camera SDK.
        PlayerView view = renderOnAndroid8();
        play(view, 1);
        UluPlayerView camera = find(UluPlayerView.class);
        // The camera view stays hidden behind a progress bar until the first frame arrives,
        // FIRST_FRAME_MS later on the looper clock.
        assertEquals(View.GONE, camera.getVisibility());
        assertTrue(find(ProgressBar.class) != null);
        idle(ShadowJAYNetPlay.FIRST_FRAME_MS);
        assertEquals(View.VISIBLE, camera.getVisibility());
        assertEquals(null, find(ProgressBar.class));
        assertEquals(UluPlayerView.PlayState.Live, camera.getPlayState());

        // Built from the device ID, channel and rate that play sends, this matches the stream that
        // ShadowJAYNetPlay records against.
        UluCamera stream = new UluCamera("DEV1", 1, 700, "", "");
        command(view, PlayerViewManager.COMMAND_PTZOPERATION, JavaOnlyArray.of(3));
        // lastPtz holds only the most recent move, so each command is checked right after it is
        // sent.
        assertArrayEquals(new int[]{3, 1}, ShadowJAYNetPlay.lastPtz(stream));
        command(view, PlayerViewManager.COMMAND_PTZOPERATION, JavaOnlyArray.of(0));
        assertArrayEquals(new int[]{7, 0}, ShadowJAYNetPlay.lastPtz(stream));

        File jpeg = new File(activity.getExternalFilesDir("Screenshots"), "cam2.jpg");
        capture(view, jpeg.getPath());
        Bitmap shot = BitmapFactory.decodeFile(jpeg.getPath());
        // The shot is 640 px wide although the view is 320 px, so this capture is not taken at the
        // view's size.
        assertEquals(640, shot.getWidth());
        // OR-ing in full alpha compares the color only, within a small tolerance for JPEG loss.
        assertEquals(ShadowJAYNetPlay.FRAME_COLOR, shot.getPixel(320, 100) | 0xFF000000, 0x0A0A0A);

        // landscape is only asked for: the display still has its portrait sides
        command(view, PlayerViewManager.COMMAND_FULLSCREEN, JavaOnlyArray.of());
        // Full screen makes the camera view's layout wider than tall, even though the orientation
        // request has not turned the display.
        assertTrue(camera.getLayoutParams().width > camera.getLayoutParams().height);
        activity.onBackPressed();

        // DESTROY2 tears down the camera stream; afterwards the view is gone and the shadow keeps
        // no PTZ record for the stream.
        command(view, PlayerViewManager.COMMAND_DESTROY2, JavaOnlyArray.of());
        assertEquals(null, find(UluPlayerView.class));
        assertEquals(null, ShadowJAYNetPlay.lastPtz(stream));
    }

    @Test
    public void theActivityPausesThePlayerThatPlaysLast() {
        PlayerView view = renderOnAndroid8();
        play(view, 0);
        // The view switches between both player types, ending with GSY, so the activity must act
        // on that last player.
        play(view, 1);
        play(view, 0);
        StandardGSYVideoPlayer player = find(StandardGSYVideoPlayer.class);
        // Pausing and stopping the activity must pause that player, and restarting and resuming it
        // must resume playback.
        app.pause().stop();
        assertEquals(StandardGSYVideoPlayer.CURRENT_STATE_PAUSE, player.getCurrentState());
        app.restart().resume();
        assertEquals(StandardGSYVideoPlayer.CURRENT_STATE_PLAYING, player.getCurrentState());
    }

    @Test
    public void capturesAndMovesNothingWithoutAPlayer() {
        PlayerView view = renderOnAndroid8();
        File jpeg = new File(activity.getExternalFilesDir("Screenshots"), "none/cam.jpg");
        // Captures, moves and full screen requests made before any play, after DESTROY and after
        // DESTROY2 must all do nothing.
        capture(view, jpeg.getPath());
        play(view, 0);
        command(view, PlayerViewManager.COMMAND_DESTROY, JavaOnlyArray.of());
        capture(view, jpeg.getPath());
        command(view, PlayerViewManager.COMMAND_FULLSCREEN, JavaOnlyArray.of());
        play(view, 1);
        idle(ShadowJAYNetPlay.FIRST_FRAME_MS);
        command(view, PlayerViewManager.COMMAND_DESTROY2, JavaOnlyArray.of());
        capture(view, jpeg.getPath());
        command(view, PlayerViewManager.COMMAND_PTZOPERATION, JavaOnlyArray.of(3));
        command(view, PlayerViewManager.COMMAND_FULLSCREEN, JavaOnlyArray.of());
        // No file was written at any point, and landscape was never requested.
        assertFalse(jpeg.exists());
        assertTrue(activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Test
    public void aCameraThePhoneIsRefusedCapturesAndMovesNothing() {
        PlayerView view = renderOnAndroid8();
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the phone permission denied, the camera player is never created.
        play(view, 1);
        assertEquals(null, find(UluPlayerView.class));
        File jpeg = new File(activity.getExternalFilesDir("Screenshots"), "refused.jpg");
        capture(view, jpeg.getPath());
        command(view, PlayerViewManager.COMMAND_PTZOPERATION, JavaOnlyArray.of(3));
        assertFalse(jpeg.exists());
    }

    @Test
    public void talkSendsWhatTheMicrophoneHeardAndEndsWithTheStream() throws Exception {
        // the microphone gives full 2048-byte chunks while it records; once stopped, a short last read, then nothing
        AudioRecord[] mic = {null};
        // last[0] records that the short final read was handed out, so every later read returns 0;
        // a new AudioRecord resets it.
        boolean[] last = {false};
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        // The provider is called for each AudioRecord, and mic keeps the newest one so the test
        // can watch its state.
        ShadowAudioRecord.setSourceProvider(record -> {
            if (mic[0] != record) last[0] = false;
            mic[0] = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    try {
                        // The 20 ms sleep paces reads like a real microphone, and an interrupt
                        // ends the read with 0 bytes.
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                    if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        // Each chunk is filled with its index plus one, so 1 for the first 2048
                        // bytes and 2 for the next; a lost or reordered chunk therefore changes
                        // the bytes compared later.
                        Arrays.fill(data, offset, offset + size, (byte) (heard.size() / size + 1));
                        heard.write(data, offset, size);
                        return size;
                    }
                    if (last[0]) return 0;
                    last[0] = true;
                    // These 100 bytes of 99 are never added to heard, so the later equality shows
                    // that the short read is not sent.
                    Arrays.fill(data, offset, offset + 100, (byte) 99);
                    return 100;
                }
            };
        });
        PlayerView view = renderOnAndroid8();
        play(view, 1);
        idle(ShadowJAYNetPlay.FIRST_FRAME_MS);
        UluPlayerView camera = find(UluPlayerView.class);
        UluCamera stream = new UluCamera("DEV1", 1, 700, "", "");

        camera.startSpeak();
        // Waits up to 500 times at 20 ms each for at least three full chunks.
        for (int i = 0; i < 500 && heard.size() < 3 * 2048; i++) Thread.sleep(20);
        camera.stopSpeak();
        // STATE_UNINITIALIZED shows the microphone was released, and idle(0) then runs what the
        // talk posted to the main thread.
        for (int i = 0; i < 500 && mic[0].getState() != AudioRecord.STATE_UNINITIALIZED; i++) Thread.sleep(20);
        idle(0);
        assertArrayEquals(heard.toByteArray(), ShadowJAYNetPlay.talk(stream));
        // The audio goes to the stream without a speak.aac file being left on external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "speak.aac").exists());

        // stopping the stream ends a talk still running and frees the microphone
        int spoken = heard.size();
        camera.startSpeak();
        for (int i = 0; i < 500 && heard.size() == spoken; i++) Thread.sleep(20);
        // DESTROY2 arrives while the second talk is still recording.
        command(view, PlayerViewManager.COMMAND_DESTROY2, JavaOnlyArray.of());
        for (int i = 0; i < 500 && mic[0].getState() != AudioRecord.STATE_UNINITIALIZED; i++) Thread.sleep(20);
        idle(0);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, mic[0].getState());
        // The stream's talk data keeps the first session's length, so nothing from the talk cut
        // short by DESTROY2 is added.
        assertEquals(spoken, ShadowJAYNetPlay.talk(stream).length);
    }

    @Test
    public void aHistoryQueryTheCameraWontStartIsRefused() {
        // no token: the camera SDK starts no session for the query
        UluCamera camera = new UluCamera("DEV1", 1, 700, "me", "");
        assertFalse(UluVideoHistory.getInstance().queryVideoHistory(camera, Calendar.getInstance(), Calendar.getInstance(), null));
    }

    /** The RN screen renders the player 320 x 180 px below a 100 px header. */
    private PlayerView render() {
        PlayerView view = manager.createViewInstance(new ThemedReactContext(JsSide.context, activity));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(320, 180);
        params.topMargin = 100;
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, params);
        // idle(0) lets work posted while the view was added run before the view is returned.
        idle(0);
        return view;
    }

    /** An older phone: the camera SDK plays there. */
    private PlayerView renderOnAndroid8() {
        // Only creation runs with SDK_INT 27, and the player type chosen then carries through the
        // later commands; finally sets VANILLA_ICE_CREAM even if render throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            return render();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    private void play(PlayerView view, int type) {
        // type selects the player; deviceID, channel and rate here are the values the tests use to
        // build their UluCamera.
        command(view, PlayerViewManager.COMMAND_PLAY, JavaOnlyArray.of(JavaOnlyMap.of("type", type,
            "url", "rtmp://127.0.0.1/live/cam1", "token", "tk", "deviceID", "DEV1", "channel", 1, "owner", "me", "rate", 700)));
    }

    private void capture(PlayerView view, String fileName) {
        command(view, PlayerViewManager.COMMAND_CAPTURE,
            JavaOnlyArray.of(JavaOnlyMap.of("fileName", fileName, "storeName", "Store 9", "cameraName", "Gate")));
        // Advancing the looper clock by a second gives posted capture work time to write the file.
        idle(1000);
    }

    private void command(PlayerView view, int command, JavaOnlyArray args) {
        // This is the same entry point React Native uses for view commands from JS.
        manager.receiveCommand(view, command, args);
        idle(0);
    }

    private <T extends View> T find(Class<T> type) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Only direct children of the decor view are searched; the first one of the type is
        // returned, and null means none is attached.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (type.isInstance(decor.getChildAt(i))) return type.cast(decor.getChildAt(i));
        }
        return null;
    }

    private static void idle(long millis) {
        // idleFor advances the looper's clock and runs every task due by then; 0 runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
