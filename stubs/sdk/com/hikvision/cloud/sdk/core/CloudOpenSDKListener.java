// Stand-in for the Hikvision cloud SDK (com.hikvision.cloud.sdk), which is not served: what a
// player tells about its playback.
package com.hikvision.cloud.sdk.core;

public interface CloudOpenSDKListener {
    interface OnBackPlayListener {
        void onBackPlaySuccess();

        void onBackPlayFinish();

        void onStopBackPlaySuccess();

        void onBackPlayFailed(int code, String num, String desc, String url);
    }
}
