/*
 * Has no screen of its own: onCreate passes the launching intent to DDShare.handleIntent with this
 * activity as the event handler, then finishes. Of the handler callbacks, onResp forwards only
 * sign-in answers, with their code, error code and error text.
 */
package com.tallevik.ddshare;

import android.app.Activity;
import android.os.Bundle;

import com.android.dingtalk.share.ddsharemodule.IDDAPIEventHandler;
import com.android.dingtalk.share.ddsharemodule.message.BaseReq;
import com.android.dingtalk.share.ddsharemodule.message.BaseResp;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;

import cn.raltalin.light.dingTalk.DDShare;

/**
 * DingTalk returns its answer to this activity (DingTalk's share SDK calls
 * <package>.ddshare.DDShareActivity); a sign-in answer goes on to DDShare.loginDone.
 */
public class DDShareActivity extends Activity implements IDDAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DDShare.handleIntent(getIntent(), this);
        finish();
    }

    /**
     * Requests from DingTalk are ignored.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            DDShare.loginDone(this, ((SendAuth.Resp) resp).code, resp.mErrCode, resp.mErrStr);
        }
    }
}
