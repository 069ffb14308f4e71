/*
 * Checks under Robolectric that a WeChat sign-in answer, sent as an intent to the app's
 * WXEntryActivity, reaches JS as a WeChat_Resp event and makes the entry activity finish. The test
 * launches the app, registers an app id with the WeChat native module, and checks that the intent
 * resolves. It then runs the entry activity and reads the event body that JsSide recorded.
 */
package com.tallevik.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ReadableMap;
import com.tallevik.MainActivity;
import com.tallevik.Start;
import com.tallevik.stubs.JsSide;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.theweflex.react.WeChatModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    /** WeChat's answer to a sign-in request, as the WeChat app sends it to <package>.wxapi.WXEntryActivity. */
    private static Intent answer(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        Bundle extras = new Bundle();
        // The response's fields, its auth code among them, travel as these extras, which the
        // intent below carries next to WeChat's message extras.
        resp.toBundle(extras);
        String content = "weixin://sendresp", sender = "com.tencent.mm";
        int version = 638058496;
        return new Intent().setClassName("com.tallevik", "com.tallevik.wxapi.WXEntryActivity").putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", version)
            .putExtra("_mmessage_appPackage", sender)
            // the checksum WeChat adds, as the open SDK computes it
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, version, sender));
    }

    @Test
    public void weChatsAnswerReachesJsAndTheEntryFinishes() {
        // JsSide.nativeModule reads JsSide.modules, which JsSide.startContext fills, so the module
        // is looked up only after the app has been launched.
        MainActivity main = Start.launch().get();
        ((WeChatModule) JsSide.nativeModule("RCTWeChat")).registerApp("wx-app-id", "", args -> { });
        Intent answer = answer("auth-code-1");
        // A non-null match shows that the manifest declares an activity under this exact class
        // name, so an intent that WeChat sends would reach it.
        assertNotNull(main.getPackageManager().resolveActivity(answer, 0));

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();

        assertTrue(entry.isFinishing());
        // The first WeChat_Resp that was emitted is read; if none was emitted, get(0) throws.
        ReadableMap resp = (ReadableMap) JsSide.events("WeChat_Resp").get(0);
        assertEquals("SendAuth.Resp", resp.getString("type"));
        assertEquals("auth-code-1", resp.getString("code"));
    }
}
