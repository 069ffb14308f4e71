// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which is not served: the
// FCM/GCM channel. No Google service runs here: the channel is recorded with its keys.
package com.alibaba.sdk.android.push.register;

import android.content.Context;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

public class GcmRegister {
    public static void register(Context context, String sendId, String applicationId) {
        PushServiceFactory.registerChannel("gcm", sendId, applicationId);
    }

    public static void register(Context context, String sendId, String applicationId, String projectId, String apiKey) {
        PushServiceFactory.registerChannel("gcm", sendId, applicationId, projectId, apiKey);
    }
}
