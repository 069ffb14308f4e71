/*
 * Handles the SDK's onSysNoticeOpened callback when a notification is opened through this popup
 * activity. It builds an intent for MainActivity carrying the page and options extras, emits
 * alipush-opened-message with title, body and all extras, then starts MainActivity and finishes
 * itself.
 */
package com.tallevik.alipush;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.sdk.android.push.AndroidPopupActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.tallevik.MainActivity;
import cn.raltalin.light.util.event.EventSender;
import com.tallevik.logger.Logger;

import java.util.Map;

public class NoticePopupActivity extends AndroidPopupActivity {

    final static String TAG = "alipush";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSysNoticeOpened(String title, String summary, Map<String, String> extMap) {
        Logger.d(TAG, "title: " + title + ", content: " + summary + ", extMap: " + extMap);

        Intent intent = new Intent(this, MainActivity.class);
        // A missing page or options key puts a null extra on the intent.
        intent.putExtra("page", extMap.get("page"));
        intent.putExtra("options", extMap.get("options"));

        WritableMap params = Arguments.createMap();
        params.putString("title", title);
        params.putString("body", summary);
        WritableMap extra = Arguments.createMap();
        // Every extra is nested under params as a string, the same shape PushMessageReceiver
        // emits.
        for (String key : extMap.keySet()) {
            extra.putString(key, extMap.get(key));
        }
        params.putMap("params", extra);

        EventSender.emit(this, "alipush-opened-message", params);

        startActivity(intent);

        finish();
    }
}
