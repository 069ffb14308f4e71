// Stand-in for the Hikvision cloud SDK (com.hikvision.cloud.sdk), which is not served: the outcome
// of an asynchronous call.
package com.hikvision.cloud.sdk.core;

public interface OnCommonCallBack {
    void onSuccess();

    void onFailed(Exception e);
}
