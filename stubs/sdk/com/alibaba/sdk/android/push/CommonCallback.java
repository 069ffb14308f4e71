// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which is not served: the answer
// of the push service to one request.
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
