// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which is not served: the
// Huawei vendor channel. No vendor service runs here: the channel is recorded.
package com.alibaba.sdk.android.push.huawei;

import android.app.Application;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

public class HuaWeiRegister {
    public static void register(Application application) {
        PushServiceFactory.registerChannel("huawei");
    }
}
