/*
 * Bridges a single Feishu SSO sign-in to a JavaScript promise. authorize records the promise and
 * the caller's request id as the one pending request, arms a timeout, and starts the SSO flow on
 * the main thread. Success, error, cancel and timeout all end in resolve or reject, which settle
 * the pending promise once and then clear it. The pending fields are read and changed under the
 * module's lock, and handleIntent hands the intent that returns from Feishu to the SSO library.
 */
package cn.raltalin.light.feishu;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.ss.android.larksso.CallBackData;
import com.ss.android.larksso.IGetDataCallback;
import com.ss.android.larksso.LarkSSO;

import java.util.ArrayList;

public class Feishu extends ReactContextBaseJavaModule {
  /**
   * 120 000 ms, two minutes, after authorize the pending promise is rejected with AUTH_TIMEOUT.
   */
  private static final long AUTH_TIMEOUT_MILLIS = 120_000;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private Promise pendingPromise;
  private String pendingRequestId;

  Feishu(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  public static void handleIntent(Activity activity, Intent intent) {
    if (activity != null && intent != null) {
      LarkSSO.inst().parseIntent(activity, intent);
    }
  }

  @Override
  public String getName() {
    return "Feishu";
  }

  @ReactMethod
  public synchronized void authorize(ReadableMap params, Promise promise) {
    // Only one request may be pending; a second call is rejected at once and leaves the first
    // untouched.
    if (pendingPromise != null) {
      promise.reject("AUTH_IN_PROGRESS", "A Feishu authorization is already in progress");
      return;
    }

    var context = getCurrentActivity();
    var appId = params.hasKey("appId") ? params.getString("appId") : null;
    var requestId = params.hasKey("requestId") ? params.getString("requestId") : null;
    if (context == null || appId == null || appId.isEmpty() || requestId == null || requestId.isEmpty()) {
      promise.reject("CLIENT_UNAVAILABLE", "Feishu login is unavailable");
      return;
    }

    pendingPromise = promise;
    pendingRequestId = requestId;
    handler.postDelayed(this::handleTimeout, AUTH_TIMEOUT_MILLIS);

    // If cancel or the timeout has already settled this request, pendingRequestId no longer
    // matches and the SSO flow never starts.
    handler.post(() -> {
      synchronized (Feishu.this) {
        if (!requestId.equals(pendingRequestId)) {
          return;
        }
      }

      var scopes = new ArrayList<String>();
      scopes.add("contact:user.employee_id:readonly");

      var config = new LarkSSO.Builder()
          .setAppId(appId)
          .setServer("Feishu")
          .setChallengeMode(false)
          .setScopeList(scopes)
          .setContext(context);
      LarkSSO.inst().startSSOVerify(config, new IGetDataCallback() {
        @Override
        public void onSuccess(CallBackData callbackData) {
          resolve(callbackData.code);
        }

        @Override
        public void onError(CallBackData callbackData) {
          // Error code "-3" is reported as AUTH_CANCELLED; any other code is reported as
          // AUTH_FAILED.
          reject("-3".equals(callbackData.code) ? "AUTH_CANCELLED" : "AUTH_FAILED",
              "Feishu authorization failed");
        }
      });
    });
  }

  @ReactMethod
  public synchronized void cancel(String requestId, Promise promise) {
    // An id that does not match leaves the pending request alone; the cancel promise itself
    // resolves with null either way.
    if (requestId.equals(pendingRequestId)) {
      reject("AUTH_CANCELLED", "Feishu authorization was cancelled");
    }
    promise.resolve(null);
  }

  private synchronized void resolve(String authCode) {
    if (pendingPromise == null) {
      return;
    }
    // A null or empty code counts as a failure even though the SDK reported success.
    if (authCode == null || authCode.isEmpty()) {
      reject("AUTH_FAILED", "Feishu did not return an authorization code");
      return;
    }

    WritableMap payload = Arguments.createMap();
    payload.putString("authCode", authCode);
    payload.putString("requestId", pendingRequestId);
    pendingPromise.resolve(payload);
    clearPending();
  }

  private synchronized void reject(String code, String message) {
    if (pendingPromise == null) {
      return;
    }
    pendingPromise.reject(code, message);
    clearPending();
  }

  private void handleTimeout() {
    reject("AUTH_TIMEOUT", "Feishu authorization timed out");
  }

  private void clearPending() {
    // Drops every queued callback on the handler, including the timeout and a start of the SSO
    // flow that has not yet run.
    handler.removeCallbacksAndMessages(null);
    pendingPromise = null;
    pendingRequestId = null;
  }
}
