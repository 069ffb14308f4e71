// Stand-in for the Hikvision cloud SDK (com.hikvision.cloud.sdk), which is not served and signs
// in to Hikvision's cloud with an access token. Here init keeps the token in an Ezviz stand-in SDK
// of its own (getEZOpenSDK; EZOpenSDK.getInstance() stays as initLib left it), which reaches the
// same stand-in cameras, and reports on the main thread.
package com.hikvision.cloud.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.hikvision.cloud.sdk.core.CloudVideoPlayer;
import com.hikvision.cloud.sdk.core.OnCommonCallBack;
import com.videogo.openapi.EZOpenSDK;

public class CloudOpenSDK {
    private static final CloudOpenSDK instance = new CloudOpenSDK();
    private static EZOpenSDK ezOpenSDK;

    public static CloudOpenSDK getInstance() {
        return instance;
    }

    /** The SDK init made; null before. */
    public static EZOpenSDK getEZOpenSDK() {
        return ezOpenSDK;
    }

    public CloudOpenSDK setLogDebugMode(boolean debug) {
        // the stand-in logs nothing either way
        return this;
    }

    public CloudOpenSDK setDataCacheEncrypt(boolean encrypt, String secret) {
        // the stand-in caches nothing
        return this;
    }

    public void init(Application application, String accessToken, OnCommonCallBack callBack) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (accessToken == null || accessToken.isEmpty()) {
                callBack.onFailed(new IllegalArgumentException("no access token"));
                return;
            }
            ezOpenSDK = new EZOpenSDK(accessToken);
            callBack.onSuccess();
        });
    }

    public CloudVideoPlayer createPlayer(String deviceSerial, int cameraNo) {
        return new CloudVideoPlayer(ezOpenSDK.createPlayer(deviceSerial, cameraNo));
    }
}
