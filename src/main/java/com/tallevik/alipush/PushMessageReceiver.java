/*
 * Receives push callbacks from the SDK's MessageReceiver and forwards some of them through
 * EventSender. onNotification and onNotificationReceivedInApp send alipush-received-message, and
 * onNotificationOpened sends alipush-opened-message. Each event carries title, body and the extras
 * as a nested string map built by noticeReact. Plain messages, clicks with no action and removals
 * are only logged.
 */
package com.tallevik.alipush;

import android.content.Context;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.common.util.JSONUtils;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import cn.raltalin.light.util.event.EventSender;
import com.tallevik.logger.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends MessageReceiver {
    private static final String TAG = "alipush";

    @Override
    public void onNotification(Context context, String title, String summary,
                               Map<String, String> extraMap) {
        Logger.d(TAG, "onNotification, title: " + title + ", summary: " + summary + ", extraMap:" + extraMap);

        noticeReact(context, "alipush-received-message", title, summary, extraMap);
    }

    @Override
    public void onMessage(Context context, CPushMessage cPushMessage) {
        Logger.d(TAG, "onMessage, messageId: " + cPushMessage.getMessageId() + ", title: "
                + cPushMessage.getTitle() + ", content:" + cPushMessage.getContent());
    }

    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extraStringMap) {
        Logger.d(TAG, "onNotificationOpened, title: " + title + ", summary: " + summary + ", extraStringMap:" + extraStringMap);

        // Extras arrive here as a JSON string. If parsing throws JSONException this empty map
        // stays, so the opened event is still sent, only with empty params.
        Map<String, String> extraMap = new HashMap<>();
        try {
            extraMap = JSONUtils.toMap(new JSONObject(extraStringMap));
        } catch (JSONException e) {
            Logger.e(TAG, e);
        }

        noticeReact(context, "alipush-opened-message", title, summary, extraMap);
    }

    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        Logger.d(TAG, "onNotificationClickedWithNoAction, title: " + title + ", summary: " + summary + ", extraMap:" + extraMap);
    }


    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        Logger.d(TAG, "onNotificationReceivedInApp");

        noticeReact(context, "alipush-received-message", title, summary, extraMap);
    }

    @Override
    protected void onNotificationRemoved(Context context, String messageId) {
        Logger.d(TAG, "onNotificationRemoved");
    }

    /**
     * Builds {title, body, params}, copying every extra into params as a string. For example,
     * extras {page: "home"} give params.page = "home", and an empty map gives an empty params
     * object.
     */
    private void noticeReact(Context context, String eventName, String title, String body, Map<String, String> extraMap) {
        WritableMap params = Arguments.createMap();
        params.putString("title", title);
        params.putString("body", body);
        WritableMap extra = Arguments.createMap();
        for (String k : extraMap.keySet()) {
            extra.putString(k, extraMap.get(k));
        }
        params.putMap("params", extra);

        EventSender.emit(context, eventName, params);
    }
}
