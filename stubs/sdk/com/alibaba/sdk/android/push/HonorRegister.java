// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which is not served: the
// Honor vendor channel. No vendor service runs here: the channel is recorded.
package com.alibaba.sdk.android.push;

import android.app.Application;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

public class HonorRegister {
    public static void register(Application application) {
        PushServiceFactory.registerChannel("honor");
    }
}
