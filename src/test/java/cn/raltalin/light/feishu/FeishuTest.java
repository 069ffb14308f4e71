/*
 * Checks Feishu.authorize as JS uses it. A request is answered when the companion app comes back
 * through a new intent to MainActivity, carrying either a code or an error code; the answer
 * resolves or rejects the pending promise. Only one request may be pending at a time, an empty
 * appId fails at once, and a pending request times out on its own.
 */
package cn.raltalin.light.feishu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.tallevik.MainActivity;
import com.tallevik.Start;
import com.tallevik.stubs.JsPromise;
import com.tallevik.stubs.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class FeishuTest {
    @Test
    public void authorizeResolvesWithTheCodeLarkSendsBack() {
        ActivityController<MainActivity> controller = Start.launch();
        Feishu feishu = JsSide.nativeModule("Feishu");
        JsPromise promise = new JsPromise();
        feishu.authorize(JavaOnlyMap.of("appId", "cli_1", "requestId", "r1"), promise);
        JsPromise second = new JsPromise();
        feishu.authorize(JavaOnlyMap.of("appId", "cli_1", "requestId", "r2"), second);
        // A second request while the first is pending is rejected with AUTH_IN_PROGRESS, and the
        // first stays pending.
        assertEquals("AUTH_IN_PROGRESS", second.code);

        // Idles the looper first so work authorize posted has run before the answer arrives.
        ShadowLooper.idleMainLooper();
        controller.newIntent(new Intent().putExtra("code", "lark-auth-code"));
        assertEquals("lark-auth-code", ((ReadableMap) promise.value).getString("authCode"));
        assertEquals("r1", ((ReadableMap) promise.value).getString("requestId"));
    }

    @Test
    public void authorizeRejectsCancelsAndTimesOut() {
        ActivityController<MainActivity> controller = Start.launch();
        Feishu feishu = JsSide.nativeModule("Feishu");
        JsPromise empty = new JsPromise();
        feishu.authorize(JavaOnlyMap.of("appId", "", "requestId", "r0"), empty);
        assertEquals("CLIENT_UNAVAILABLE", empty.code);

        JsPromise cancelled = new JsPromise();
        feishu.authorize(JavaOnlyMap.of("appId", "cli_1", "requestId", "r1"), cancelled);
        ShadowLooper.idleMainLooper();
        // An errorCode of -3 maps to AUTH_CANCELLED.
        controller.newIntent(new Intent().putExtra("errorCode", "-3"));
        assertEquals("AUTH_CANCELLED", cancelled.code);

        JsPromise unknown = new JsPromise();
        JsPromise waiting = new JsPromise();
        feishu.authorize(JavaOnlyMap.of("appId", "cli_1", "requestId", "r2"), waiting);
        // Cancelling an id that is not pending must not touch the waiting request.
        feishu.cancel("r-unknown", unknown);
        assertFalse(waiting.isSettled());
        // The timeout falls after 119 s and by 121 s of looper time: unsettled after 119 s, then
        // rejected with AUTH_TIMEOUT after 2 s more.
        ShadowLooper.idleMainLooper(119, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(waiting.isSettled());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("AUTH_TIMEOUT", waiting.code);
    }
}
