// Stand-in for the camera SDK's native client library behind com.dramerio.play.base.JAYNetPlay
// (libAYClient_SDK_Android with libyuv, libijkffmpeg and libwebrtc_apms), which can't load on a JVM.
// The cameras live in the process: a play session per camera stream (device id, channel, rate)
// starts when it has a device id and a token, plays live, reports its state to the callback on the
// main thread (502 while connecting, 501 when the first frame shows, FIRST_FRAME_MS after playLive),
// keeps the last PTZ command of a live stream and what is spoken to it (talk-back), and saves a plain
// frame (FRAME_COLOR, 640x360) as its screenshot.
package com.tallevik.stubs;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.dramerio.play.UluCamera;
import com.dramerio.play.base.AYClientSDKCallBack;
import com.dramerio.play.base.JAYNetPlay;
import com.dramerio.play.base.JAYSDKParam;
import com.dramerio.play.support.CameraUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Implements(JAYNetPlay.class)
public class ShadowJAYNetPlay {
    public static final int FRAME_COLOR = 0xFF2E7D32;
    public static final int STATE_VISIBLE = 501;
    public static final int STATE_GONE = 502;
    public static final long FIRST_FRAME_MS = 500;

    private static AYClientSDKCallBack callBack;
    private static final Set<String> sessions = new HashSet<>();
    private static final Set<String> live = new HashSet<>();
    private static final Map<String, int[]> ptz = new HashMap<>();
    private static final Map<String, ByteArrayOutputStream> talk = new HashMap<>();

    @Resetter
    public static void reset() {
        sessions.clear();
        live.clear();
        ptz.clear();
        talk.clear();
    }

    /** The last PTZ command {type, speed} sent to a live stream, or null. */
    public static int[] lastPtz(UluCamera camera) {
        return ptz.get(CameraUtils.getCameraString(camera));
    }

    /** All the voice spoken to a live stream, or null. */
    public static byte[] talk(UluCamera camera) {
        ByteArrayOutputStream voice = talk.get(CameraUtils.getCameraString(camera));
        return voice == null ? null : voice.toByteArray();
    }

    @Implementation
    protected void setCallBack(AYClientSDKCallBack callback) {
        callBack = callback;
    }

    @Implementation
    protected void setLoginUser(String user) {
    }

    @Implementation
    protected boolean startPlay(UluCamera camera, String token, JAYSDKParam param) {
        if (camera.getDeviceId().isEmpty() || token.isEmpty()) return false;
        sessions.add(CameraUtils.getCameraString(camera));
        report(camera, STATE_GONE, "connecting", 0);
        return true;
    }

    @Implementation
    protected boolean playLive(UluCamera camera) {
        if (!sessions.contains(CameraUtils.getCameraString(camera))) return false;
        live.add(CameraUtils.getCameraString(camera));
        report(camera, STATE_VISIBLE, "live", FIRST_FRAME_MS);
        return true;
    }

    @Implementation
    protected boolean stopPlay(UluCamera camera) {
        live.remove(CameraUtils.getCameraString(camera));
        ptz.remove(CameraUtils.getCameraString(camera));
        return sessions.remove(CameraUtils.getCameraString(camera));
    }

    @Implementation
    protected boolean controlPtz(UluCamera camera, int type, int speed) {
        if (!live.contains(CameraUtils.getCameraString(camera))) return false;
        ptz.put(CameraUtils.getCameraString(camera), new int[]{type, speed});
        return true;
    }

    @Implementation
    protected boolean speak(UluCamera camera, byte[] voice, int count) {
        if (camera == null || !live.contains(CameraUtils.getCameraString(camera))) return false;
        talk.computeIfAbsent(CameraUtils.getCameraString(camera), k -> new ByteArrayOutputStream()).write(voice, 0, count);
        return true;
    }

    @Implementation
    protected boolean getScreenShot(UluCamera camera, String path) {
        if (!live.contains(CameraUtils.getCameraString(camera))) return false;
        Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        frame.eraseColor(FRAME_COLOR);
        try (FileOutputStream out = new FileOutputStream(path)) {
            return frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    private static void report(UluCamera camera, int state, String message, long delay) {
        AYClientSDKCallBack to = callBack;
        String did = camera.getDeviceId();
        int channel = camera.getChannel();
        int rate = camera.getRate();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (to != null) to.OnPlaystateChange(did, channel, rate, state, message);
        }, delay);
    }
}
