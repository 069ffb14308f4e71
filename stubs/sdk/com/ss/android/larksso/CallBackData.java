// Stand-in for the Lark/Feishu SSO SDK (com.ss.android.larksso), which is not served: see LarkSSO.
package com.ss.android.larksso;

public class CallBackData {
    public String code;
}
