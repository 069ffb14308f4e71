// Stand-in for the Hikvision cloud SDK's player (com.hikvision.cloud.sdk), which is not served.
// It plays through the Ezviz stand-in player it holds (getEzPlayer) and tells its
// OnBackPlayListener, on the main thread, when a playback has started.
package com.hikvision.cloud.sdk.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.util.Calendar;

public class CloudVideoPlayer {
    private final EZPlayer ezPlayer;
    private CloudOpenSDKListener.OnBackPlayListener listener;

    public CloudVideoPlayer(EZPlayer ezPlayer) {
        this.ezPlayer = ezPlayer;
    }

    public EZPlayer getEzPlayer() {
        return ezPlayer;
    }

    public void setMsgHandler(Handler handler) {
        ezPlayer.setHandler(handler);
    }

    public void setOnBackPlayListener(CloudOpenSDKListener.OnBackPlayListener listener) {
        this.listener = listener;
    }

    public void setPlayVerifyCode(String code) {
        ezPlayer.setPlayVerifyCode(code);
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        ezPlayer.setSurfaceHold(holder);
    }

    public boolean startPlayback(EZCloudRecordFile file) {
        return started(ezPlayer.startPlayback(file));
    }

    public boolean startPlayback(EZDeviceRecordFile file) {
        return started(ezPlayer.startPlayback(file));
    }

    /**
     * Only a successful start is reported, with onBackPlaySuccess; this stub never calls
     * onBackPlayFailed, onBackPlayFinish or onStopBackPlaySuccess, though the listener declares
     * them.
     */
    private boolean started(boolean started) {
        if (started && listener != null) new Handler(Looper.getMainLooper()).post(listener::onBackPlaySuccess);
        return started;
    }

    public void startRealPlay() {
        ezPlayer.startRealPlay();
    }

    public void stopRealPlay() {
        ezPlayer.stopRealPlay();
    }

    public void stopPlayback() {
        ezPlayer.stopPlayback();
    }

    public boolean seekPlayback(Calendar time) {
        return ezPlayer.seekPlayback(time);
    }

    public boolean setPlaybackRate(EZConstants.EZPlaybackRate rate) {
        return ezPlayer.setPlaybackRate(rate);
    }

    public void openSound() {
        ezPlayer.openSound();
    }

    public void closeSound() {
        ezPlayer.closeSound();
    }

    public Bitmap capturePicture() {
        return ezPlayer.capturePicture();
    }
}
