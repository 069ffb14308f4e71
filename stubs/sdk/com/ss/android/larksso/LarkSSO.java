// Stand-in for the Lark/Feishu SSO SDK (com.ss.android.larksso), a sign-in service that is not
// served. It does not talk to the Lark app: startSSOVerify keeps the request, and the answer comes
// back the way the app receives the Lark app's return, as an Intent handed to parseIntent. An
// Intent with the extra "code" is a granted sign-in (onSuccess with that code); one with
// "errorCode" is a refused or failed one (onError with that code, "-3" for a cancel).
package com.ss.android.larksso;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public class LarkSSO {
    private static final LarkSSO instance = new LarkSSO();
    private IGetDataCallback pending;

    public static LarkSSO inst() {
        return instance;
    }

    public void startSSOVerify(Builder builder, IGetDataCallback callback) {
        pending = callback;
    }

    public void parseIntent(Activity activity, Intent intent) {
        IGetDataCallback callback = pending;
        if (callback == null || !(intent.hasExtra("code") || intent.hasExtra("errorCode"))) return;
        pending = null;
        CallBackData data = new CallBackData();
        if (intent.hasExtra("code")) {
            data.code = intent.getStringExtra("code");
            callback.onSuccess(data);
        } else {
            data.code = intent.getStringExtra("errorCode");
            callback.onError(data);
        }
    }

    public static class Builder {
        public Builder setAppId(String appId) {
            return this;
        }

        public Builder setServer(String server) {
            return this;
        }

        public Builder setChallengeMode(boolean challengeMode) {
            return this;
        }

        public Builder setScopeList(List<String> scopes) {
            return this;
        }

        public Builder setContext(Activity context) {
            return this;
        }
    }
}
