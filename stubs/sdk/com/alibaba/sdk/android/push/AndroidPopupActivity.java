// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which is not served: the
// activity a vendor channel opens when its notification is tapped. The push comes in the
// activity's Intent with the extras title, summary and extras (a JSON object of strings), and goes
// to onSysNoticeOpened.
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onSysNoticeOpened(getIntent().getStringExtra("title"), getIntent().getStringExtra("summary"),
            MessageReceiver.toMap(getIntent().getStringExtra("extras")));
    }

    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extMap);
}
