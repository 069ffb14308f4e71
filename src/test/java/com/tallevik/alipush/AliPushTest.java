/*
 * Drives the push module through JsSide after a fresh launch. It checks account and tag binding
 * against the state recorded by the push SDK's factory, delivery of pushed broadcasts as JS
 * events, and a tapped notification. That tap opens NoticePopupActivity, which emits an event and
 * forwards page and options to MainActivity as launch properties. Work the module posts to the
 * main thread runs only when the main looper is idled.
 */
package com.tallevik.alipush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import cn.raltalin.light.push.AliPush;
import cn.raltalin.light.util.Util;
import cn.raltalin.light.util.event.EventSender;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReadableMap;
import com.tallevik.MainActivity;
import com.tallevik.Start;
import com.tallevik.stubs.JsPromise;
import com.tallevik.stubs.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AliPushTest {
    /**
     * Runs a module method with a new promise, then idles the main looper so any callback posted
     * there settles the promise before it is returned.
     */
    private static JsPromise call(java.util.function.Consumer<JsPromise> method) {
        JsPromise promise = new JsPromise();
        method.accept(promise);
        shadowOf(Looper.getMainLooper()).idle();
        return promise;
    }

    @Test
    public void bindAndUnbindAccountAndTagAfterPrivacyConsent() {
        Start.launch();
        ((Util) JsSide.nativeModule("Util")).agreePrivacy("settings");
        // The push SDK starts only after consent, and its start is posted to the main thread, so
        // the looper is idled before the device id is read.
        shadowOf(Looper.getMainLooper()).idle();
        AliPush push = JsSide.nativeModule("AliPush");
        String device = PushServiceFactory.getCloudPushService().getDeviceId();
        // Shows that the SDK registered the vendor channels with their settings at start.
        assertEquals(Arrays.asList("xiaomi-app-id", "xiaomi-app-key"), PushServiceFactory.channels.get("xiaomi"));
        assertEquals(4, PushServiceFactory.channels.get("gcm").size());

        // bindAccount resolves true, and bindTag resolves with the tag itself.
        assertEquals(true, call(p -> push.bindAccount("alice", p)).value);
        assertEquals("store-7", call(p -> push.bindTag("store-7", p)).value);
        // The SDK records accounts and tags per device id.
        assertEquals("alice", PushServiceFactory.accounts.get(device));
        assertEquals(Collections.singleton("store-7"), PushServiceFactory.tags.get(device));

        assertEquals("store-7", call(p -> push.unbindTag("store-7", p)).value);
        assertEquals(true, call(push::unbindAccount).value);
        // Unbinding leaves an empty tag set for the device and no account.
        assertTrue(PushServiceFactory.tags.get(device).isEmpty());
        assertEquals(null, PushServiceFactory.accounts.get(device));
        // An empty account name rejects with BIND_ACCOUNT_ERROR.
        assertEquals("BIND_ACCOUNT_ERROR", call(p -> push.bindAccount("", p)).code);
    }

    @Test
    public void deliveredPushesReachJsWithTheirParams() {
        Start.launch();
        ((EventSender) JsSide.nativeModule("EventSender")).ready();
        // The extras arrive as a JSON string, and their fields reach JS under params.
        String extras = "{\"page\":\"orders\",\"id\":\"42\"}";
        for (String action : new String[]{"com.alibaba.sdk.android.push.RECEIVE", "com.alibaba.push2.action.NOTIFICATION_OPENED"}) {
            // The package is set so the broadcast reaches the app's own receivers. The two actions
            // together yield the received and opened events.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).setPackage("com.tallevik")
                .putExtra("title", "New order").putExtra("summary", "Order 42 is in").putExtra("extras", extras));
        }
        // Broadcast receivers run only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        for (String event : new String[]{"alipush-received-message", "alipush-opened-message"}) {
            ReadableMap body = (ReadableMap) JsSide.events(event).get(0);
            assertEquals("New order", body.getString("title"));
            // The summary extra reaches JS as body.
            assertEquals("Order 42 is in", body.getString("body"));
            assertEquals("42", body.getMap("params").getString("id"));
        }
    }

    @Test
    public void tappedVendorNotificationOpensMainActivityWithPageAndOptions() {
        Start.launch();
        ((EventSender) JsSide.nativeModule("EventSender")).ready();
        Intent push = new Intent(RuntimeEnvironment.getApplication(), NoticePopupActivity.class)
            .putExtra("title", "New order").putExtra("summary", "Order 42 is in")
            .putExtra("extras", "{\"page\":\"orders\",\"options\":\"{\\\"id\\\":42}\"}");
        // Creating the popup is enough: it emits the opened event, starts MainActivity and
        // finishes itself.
        NoticePopupActivity popup = Robolectric.buildActivity(NoticePopupActivity.class, push).create().get();

        assertEquals("orders", ((ReadableMap) JsSide.events("alipush-opened-message").get(0)).getMap("params").getString("page"));
        assertTrue(popup.isFinishing());
        Intent started = shadowOf(popup).getNextStartedActivity();
        // Launching MainActivity with the intent the popup started shows what its root view
        // receives.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        Bundle launchOptions = ((ReactRootView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getAppProperties();
        assertEquals("orders", launchOptions.getString("page"));
        // The nested options string reaches the launch properties unparsed.
        assertEquals("{\"id\":42}", launchOptions.getString("options"));
    }
}
