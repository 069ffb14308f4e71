// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which is not served: the
// vivo vendor channel. No vendor service runs here: the channel is recorded.
package com.alibaba.sdk.android.push.register;

import android.content.Context;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

public class VivoRegister {
    public static void register(Context context) {
        PushServiceFactory.registerChannel("vivo");
    }
}
