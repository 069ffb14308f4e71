/*
 * Drives the DDShare login path from JS through to the ddshare-login events. JS asks for a login
 * while the companion app is absent, and then two answers from that app arrive through
 * DDShareActivity. Each outcome must reach JS as one more event, in order: first the missing app,
 * then the granted code, then the user's cancel.
 */
package cn.raltalin.light.dingTalk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ReadableMap;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;
import com.tallevik.Start;
import com.tallevik.ddshare.DDShareActivity;
import com.tallevik.stubs.JsSide;

import cn.raltalin.light.util.event.EventSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DDShareTest {
    /**
     * Builds the intent the companion app sends back. It holds the SendAuth response written into
     * extras, the sender's package, and the command type the response reports.
     */
    private static Intent answer(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.mErrCode = errCode;
        resp.code = code;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        return new Intent().putExtras(extras)
            .putExtra("android.intent.ding.EXTRA_MESSAGE_APP_PACKAGE_NAME", "com.alibaba.android.rimet")
            .putExtra("android.intent.ding.EXTRA_COMMAND_TYPE", resp.getType());
    }

    @Test
    public void loginWithoutDingTalkThenTheAnswerItSendsBack() {
        Start.launch();
        ((EventSender) JsSide.nativeModule("EventSender")).ready();
        ((DDShare) JsSide.nativeModule("DDShare")).login("ding-app-id");

        // Error code 0 is a grant and carries a code. Error code -2 has no code and must surface
        // as E_DD_USER_CANCEL.
        Robolectric.buildActivity(DDShareActivity.class, answer(0, "auth-code-1")).setup();
        Robolectric.buildActivity(DDShareActivity.class, answer(-2, null)).setup();

        List<Object> events = JsSide.events("ddshare-login");
        assertEquals("E_DD_VERSION_ERROR", ((ReadableMap) events.get(0)).getString("errCode"));
        assertEquals("not installed", ((ReadableMap) events.get(0)).getString("errMeg"));
        assertEquals("auth-code-1", ((ReadableMap) events.get(1)).getString("code"));
        assertEquals("E_DD_USER_CANCEL", ((ReadableMap) events.get(2)).getString("errCode"));
    }
}
