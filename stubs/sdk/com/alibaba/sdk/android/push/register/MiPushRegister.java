// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which is not served: the
// xiaomi vendor channel. No vendor service runs here: the channel is recorded with its keys.
package com.alibaba.sdk.android.push.register;

import android.content.Context;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

public class MiPushRegister {
    public static void register(Context context, String id, String key) {
        PushServiceFactory.registerChannel("xiaomi", id, key);
    }
}
