// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which is not served: the
// app's receiver of pushes. A delivered push is a broadcast with one of the three actions below
// and the extras messageId, title, summary and extras (a JSON object of strings); RECEIVE also
// carries type: "message" (no notification), "inApp" (a notification while the app is in front,
// with openType, openActivity and openUrl) or anything else for a notification shown.
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.common.util.JSONUtils;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String RECEIVE = "com.alibaba.sdk.android.push.RECEIVE";
    public static final String OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED";
    public static final String REMOVED = "com.alibaba.push2.action.NOTIFICATION_REMOVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String summary = intent.getStringExtra("summary");
        String extras = intent.getStringExtra("extras") == null ? "{}" : intent.getStringExtra("extras");
        String messageId = intent.getStringExtra("messageId");
        if (OPENED.equals(intent.getAction())) {
            onNotificationOpened(context, title, summary, extras);
        } else if (REMOVED.equals(intent.getAction())) {
            onNotificationRemoved(context, messageId);
        } else if (RECEIVE.equals(intent.getAction())) {
            String type = intent.getStringExtra("type");
            if ("message".equals(type)) {
                onMessage(context, new CPushMessage(messageId, title, summary));
            } else if ("inApp".equals(type)) {
                onNotificationReceivedInApp(context, title, summary, toMap(extras), intent.getIntExtra("openType", 0),
                    intent.getStringExtra("openActivity"), intent.getStringExtra("openUrl"));
            } else {
                onNotification(context, title, summary, toMap(extras));
            }
        }
    }

    static Map<String, String> toMap(String extras) {
        try {
            return JSONUtils.toMap(new JSONObject(extras == null ? "{}" : extras));
        } catch (JSONException e) {
            return new HashMap<>();
        }
    }

    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
    }

    protected void onMessage(Context context, CPushMessage message) {
    }

    protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
    }

    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
    }

    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap,
                                               int openType, String openActivity, String openUrl) {
    }

    protected void onNotificationRemoved(Context context, String messageId) {
    }
}
