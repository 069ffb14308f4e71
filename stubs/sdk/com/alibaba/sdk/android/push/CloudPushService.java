// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which is not served: the cloud
// push channel of this device (see noonesdk.PushServiceFactory for what the stand-in does).
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    /** Tags bound to the device itself. */
    int DEVICE_TARGET = 1;

    void setLogLevel(int level);

    void register(Context context, CommonCallback callback);

    String getDeviceId();

    void bindAccount(String account, CommonCallback callback);

    void unbindAccount(CommonCallback callback);

    void bindTag(int target, String[] tags, String alias, CommonCallback callback);

    void unbindTag(int target, String[] tags, String alias, CommonCallback callback);
}
