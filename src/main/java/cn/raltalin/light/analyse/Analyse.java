/*
 * Bridges React Native JavaScript to Umeng analytics: page start and end calls and custom events
 * are forwarded to MobclickAgent, and a static setup method configures the SDK with a channel id.
 * Event properties are flattened to string values before sending.
 */
package cn.raltalin.light.analyse;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;

public class Analyse extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;

  public Analyse(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    // JavaScript reaches these methods under this module name.
    return "Analyse";
  }

  @ReactMethod
  public void beginPageView(String name) {
    MobclickAgent.onPageStart(name);
  }

  @ReactMethod
  public void endPageView(String name) {
    MobclickAgent.onPageEnd(name);
  }

  @ReactMethod
  public void event(String event, ReadableMap properties) {
    Map<String, String> attributes = new HashMap<>();
    for (Map.Entry<String, Object> entry : properties.toHashMap().entrySet()) {
      // Every value becomes text, so a JS number 3 arrives as a Double and is sent as "3.0", and a
      // null value is sent as "null".
      attributes.put(entry.getKey(), String.valueOf(entry.getValue()));
    }
    MobclickAgent.onEvent(reactContext, event, attributes);
  }

  public static void initAnalyse(Context context, String channelId) {
    UMConfigure.setLogEnabled(false);
    UMConfigure.preInit(context, MetaUtil.value(context, "umeng.appKey"), channelId);
    // device type: phone
    UMConfigure.init(context, UMConfigure.DEVICE_TYPE_PHONE, channelId);
  }

}
