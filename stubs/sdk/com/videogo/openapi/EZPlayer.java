// Stand-in for the Ezviz open SDK's player (com.videogo), which is not served and decodes a
// camera's stream into a surface. This one plays a plain frame: live play and playback each fill
// the surface with one colour at the camera's video-level size, and report through the Handler
// with the SDK's message codes (133 buffering, 102 live play started, 103 live play failed,
// 205 playback started, 134 "width:height" of the decoded video). Playback keeps its position on
// the record's clock, moving at the rate asked while it is not paused.
package com.videogo.openapi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.util.Calendar;

public class EZPlayer {
    /** Live frames are green, recordings blue. */
    public static final int LIVE_COLOR = 0xFF2E7D32;
    public static final int PLAYBACK_COLOR = 0xFF1565C0;
    private final String camera;
    private Handler handler;
    private SurfaceHolder holder;
    private Bitmap frame;
    private boolean live;
    private boolean playback;
    private boolean cloudRecord;
    private long recordStart;
    private long recordStop;
    /** Record time (ms) at the uptime anchor; it moves speed times as fast as the clock unless paused. */
    private long position;
    private long anchor;
    private int speed;
    private boolean paused;

    EZPlayer(String camera) {
        this.camera = camera;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setPlayVerifyCode(String code) {
        // the stand-in cameras send unencrypted video
    }

    public void setSurfaceHold(SurfaceHolder holder) {
        this.holder = holder;
    }

    public void startRealPlay() {
        if (holder == null) {
            send(103, null);
            return;
        }
        send(133, null);
        live = true;
        send(102, null);
        show(LIVE_COLOR);
    }

    public void stopRealPlay() {
        if (live) stop();
        live = false;
    }

    public boolean startPlayback(EZCloudRecordFile file) {
        return startPlayback(file.getStartTime(), file.getStopTime(), true);
    }

    public boolean startPlayback(EZDeviceRecordFile file) {
        return startPlayback(file.getStartTime(), file.getStopTime(), false);
    }

    private boolean startPlayback(Calendar start, Calendar stop, boolean cloud) {
        if (holder == null || start == null || stop == null) return false;
        live = false;
        playback = true;
        cloudRecord = cloud;
        recordStart = start.getTimeInMillis();
        recordStop = stop.getTimeInMillis();
        position = recordStart;
        anchor = SystemClock.uptimeMillis();
        speed = 1;
        paused = false;
        send(205, null);
        show(PLAYBACK_COLOR);
        return true;
    }

    public void stopPlayback() {
        if (playback) stop();
        playback = false;
    }

    public boolean seekPlayback(Calendar time) {
        if (!playback || time == null || time.getTimeInMillis() < recordStart || time.getTimeInMillis() > recordStop) {
            return false;
        }
        position = time.getTimeInMillis();
        anchor = SystemClock.uptimeMillis();
        return true;
    }

    public boolean pausePlayback() {
        if (!playback || paused) return false;
        reanchor();
        paused = true;
        return true;
    }

    public boolean resumePlayback() {
        if (!playback || !paused) return false;
        anchor = SystemClock.uptimeMillis();
        paused = false;
        return true;
    }

    public boolean setPlaybackRate(EZConstants.EZPlaybackRate rate) {
        if (!playback) return false;
        reanchor();
        speed = rate.speed;
        return true;
    }

    public boolean setCloudPlaybackRate(EZConstants.EZCloudPlaybackRate rate) {
        if (!playback || !cloudRecord) return false;
        reanchor();
        speed = rate.speed;
        return true;
    }

    /** The time the picture shows: the camera's clock in live play, the record's in playback. */
    public Calendar getOSDTime() {
        if (!live && !playback) return null;
        Calendar time = Calendar.getInstance();
        if (playback) time.setTimeInMillis(recordTime());
        return time;
    }

    /** The decoder port, -1 while nothing plays. */
    public int getPlayPort() {
        return live || playback ? 0 : -1;
    }

    public void openSound() {
        // the stand-in cameras send no sound
    }

    public void closeSound() {
        // the stand-in cameras send no sound
    }

    /** A copy of the frame on the surface; null while nothing plays. */
    public Bitmap capturePicture() {
        return frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, false);
    }

    private long recordTime() {
        long moved = paused ? 0 : (SystemClock.uptimeMillis() - anchor) * speed;
        return Math.min(position + moved, recordStop);
    }

    private void reanchor() {
        position = recordTime();
        anchor = SystemClock.uptimeMillis();
    }

    private void show(int color) {
        int[] size = EZOpenSDK.frameSize(camera);
        frame = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        Canvas canvas = holder.lockCanvas();
        // null until the surface exists; the frame is drawn again on the next start
        if (canvas != null) {
            canvas.drawColor(color);
            holder.unlockCanvasAndPost(canvas);
        }
        send(134, size[0] + ":" + size[1]);
    }

    private void stop() {
        frame = null;
        // a stopped stream reports nothing more
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    private void send(int what, Object obj) {
        if (handler != null) handler.obtainMessage(what, obj).sendToTarget();
    }
}
