/*
 * Starts a DingTalk sign-in from JavaScript and reports each outcome as a "ddshare-login" event
 * rather than as a return value. login builds the share API for the given app id, checks that
 * DingTalk is installed, supports the API and is new enough for an auth request, and only then
 * sends a SendAuth request with scope sns_login. The API object sits in a static field so the
 * static handleIntent can pass incoming intents to it. loginDone turns a result code and auth code
 * into the event payload.
 */
package cn.raltalin.light.dingTalk;

import android.content.Context;
import android.content.Intent;

import cn.raltalin.light.util.event.EventSender;
import com.tallevik.logger.Logger;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDAPIEventHandler;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class DDShare extends ReactContextBaseJavaModule {

  private static final String TAG = "dingding";

  private static final String E_DD_LOGIN_ERROR = "E_DD_LOGIN_ERROR";
  private static final String E_DD_VERSION_ERROR = "E_DD_VERSION_ERROR";
  private static final String E_DD_USER_CANCEL = "E_DD_USER_CANCEL";

  /**
   * Set by init on every login call and read by the static handleIntent, so intents go to the API
   * built by the most recent login.
   */
  private static IDDShareApi shareApi;

  private final ReactApplicationContext context;

  public DDShare(ReactApplicationContext reactContext) {

    super(reactContext);
    context = reactContext;
  }

  @Override
  public String getName() {
    return "DDShare";
  }

  @ReactMethod
  public void login(String appId) {
    init(appId);
    WritableMap res = Arguments.createMap();
    // All three pre-send failures share this code; only the errMeg text tells them apart.
    res.putString("errCode", E_DD_VERSION_ERROR);
    var isInstalled = shareApi.isDDAppInstalled();
    Logger.d(TAG, "is installed: " + isInstalled);
    if (!isInstalled) {
      res.putString("errMeg", "not installed");
      EventSender.emit(context, "ddshare-login", res);
      return;
    }
    var isSupport = shareApi.isDDSupportAPI();
    Logger.d(TAG, "is support: " + isSupport);
    if (!isSupport) {
      res.putString("errMeg", "not support");
      EventSender.emit(context, "ddshare-login", res);
      return;
    }
    var req = new SendAuth.Req();
    // Passes when the API level DingTalk reports is at least the level this request type needs; a
    // lower reported level ends with "not support version".
    var isSupportVersion = req.getSupportVersion() <= shareApi.getDDSupportAPI();
    Logger.d(TAG, "is support version: " + isSupportVersion);
    if (!isSupportVersion) {
      res.putString("errMeg", "not support version");
      EventSender.emit(context, "ddshare-login", res);
      return;
    }
    req.scope = "sns_login";
    req.state = String.valueOf(System.currentTimeMillis());
    // No event is emitted on this path; the login result has to come from a later loginDone call.
    shareApi.sendReq(req);
  }

  public static void loginDone(Context context, String code, Integer errCode, String errMsg) {
    var res = Arguments.createMap();
    if (errCode != 0) {
      // Code -2 maps to E_DD_USER_CANCEL; every other non-zero code, for example -1, maps to
      // E_DD_LOGIN_ERROR and passes errMsg on under the key errMeg.
      var eCode = errCode == -2 ? E_DD_USER_CANCEL : E_DD_LOGIN_ERROR;
      res.putString("errCode", eCode);
      res.putString("errMeg", errMsg);
      EventSender.emit(context, "ddshare-login", res);
      return;
    }
    // The success payload carries only the auth code, with no errCode key.
    res.putString("code", code);
    EventSender.emit(context, "ddshare-login", res);
  }

  private void init(String appId) {
    Logger.d(TAG, "init" + " appId: " + appId);
    try {
      // If creation throws, the error is only logged and shareApi keeps whatever value it held
      // before, which login then goes on to use.
      shareApi = DDShareApiFactory.createDDShareApi(context, appId, false);
    } catch (Exception e) {
      Logger.e(TAG, e);
    }
  }

  public static void handleIntent(Intent intent, IDDAPIEventHandler eventHandler) {
    shareApi.handleIntent(intent, eventHandler);
  }
}
