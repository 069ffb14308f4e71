/*
 * Bridges the cloud push SDK to React Native JavaScript and prepares the SDK and Android
 * notifications. Each @ReactMethod calls CloudPushService with a CommonCallback and settles the
 * JavaScript promise from that callback. On success it resolves with true for account calls or
 * with the tag for tag calls. On failure it logs and rejects with a fixed code plus an exception
 * carrying the SDK's error code and message. The static helpers take an application context:
 * initCloudChannel initializes PushServiceFactory and registers the device, initAuxiliaryChannel
 * registers the extra push channels, and the last two set up how notifications are shown.
 */
package com.tallevik.alipush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.notification.BasicCustomPushNotification;
import com.alibaba.sdk.android.push.notification.CustomNotificationBuilder;
import com.alibaba.sdk.android.push.register.GcmRegister;
import com.alibaba.sdk.android.push.register.MeizuRegister;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.alibaba.sdk.android.push.register.OppoRegister;
import com.alibaba.sdk.android.push.register.VivoRegister;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tallevik.MainApplication;
import com.tallevik.logger.Logger;
import com.tallevik.util.I18n;
import cn.raltalin.light.analyse.MetaUtil;

public class AliPush extends ReactContextBaseJavaModule {

    public AliPush(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AliPush";
    }

    @ReactMethod
    public void bindAccount(final String account, final Promise promise) {
        Logger.d(TAG, "bindAccount, account: " + account);
        PushServiceFactory.getCloudPushService().bindAccount(account, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                promise.resolve(true);
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {
                String msg = "bind account failed. errorCode: " + errorCode + ", errorMsg: " + errorMsg;
                if ("10109".equals(errorCode)) {
                }
                Logger.e(TAG, msg);
                promise.reject(E_BIND_ACCOUNT_ERROR, "", new Exception(msg));
            }
        });
    }

    @ReactMethod
    public void unbindAccount(final Promise promise) {
        Logger.d(TAG, "unbindAccount");
        PushServiceFactory.getCloudPushService().unbindAccount(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                promise.resolve(true);
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {
                Logger.e(TAG, "unbind account failed. errorCode: " + errorCode + ", errorMsg: " + errorMsg);
                promise.reject(E_UNBIND_ACCOUNT_ERROR, "", new Exception("unbind account failed. errorCode:" + errorCode + ", errorMsg:" + errorMsg));
            }
        });
    }

    @ReactMethod
    public void bindTag(final String tag, final Promise promise) {
        PushServiceFactory.getCloudPushService().bindTag(CloudPushService.DEVICE_TARGET, new String[]{tag}, null, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                promise.resolve(tag);
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {
                Logger.e(TAG, "bind tag failed. errorCode: " + errorCode + ", errorMsg: " + errorMsg);
                promise.reject(E_BIND_TAG_ERROR, "", new Exception("bind tag failed. errorCode:" + errorCode + ", errorMsg:" + errorMsg));
            }
        });
    }

    @ReactMethod
    public void unbindTag(final String tag, final Promise promise) {
        PushServiceFactory.getCloudPushService().unbindTag(CloudPushService.DEVICE_TARGET, new String[]{tag}, null, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                promise.resolve(tag);
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {
                Logger.e(TAG, "unbind tag failed. errorCode: " + errorCode + ", errorMsg: " + errorMsg);
                promise.reject(E_UNBIND_TAG_ERROR, "", new Exception("unbind tag failed. errorCode:" + errorCode + ", errorMsg:" + errorMsg));
            }
        });
    }

    /**
     * PushServiceFactory.init must come before getCloudPushService; the React methods fetch their
     * service from this same factory. The register outcome is only logged, so a failure here
     * neither stops the app nor reaches later callers.
     */
    public static void initCloudChannel(final Context applicationContext) {
        // 初始化云推送通道
        PushServiceFactory.init(applicationContext);
        final CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.setLogLevel(2);
        pushService.register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Logger.d(TAG, "init cloud channel success. device id: " + pushService.getDeviceId());
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                String msg = "init cloud channel failed. errorcode: " + errorCode + ", errorMessage: " + errorMessage;
                // These two error codes are logged at debug level and every other code at error
                // level; no branch retries.
                if ("10207".equals(errorCode)) {
                    Logger.d(TAG, msg);
                } else if ("10109".equals(errorCode)) {
                    Logger.d(TAG, msg);
                } else {
                    Logger.e(TAG, msg);
                }
            }
        });
    }

    /**
     * Registers the additional push channels next to the SDK's own, one register call each. Four
     * of the calls take a pair of credentials looked up by key through MetaUtil.value, and the
     * other two take only the application.
     */
    public static void initAuxiliaryChannel(MainApplication applicationContext) {
        Logger.d(TAG, "init auxiliary channel");
        MiPushRegister.register(applicationContext, MetaUtil.value(applicationContext, "push.xiaomi.id"), MetaUtil.value(applicationContext, "push.xiaomi.key"));
        HuaWeiRegister.register(applicationContext); // 接入华为辅助推送
        VivoRegister.register(applicationContext); // 接入VIVO推送
        OppoRegister.register(applicationContext, MetaUtil.value(applicationContext, "push.oppo.key"), MetaUtil.value(applicationContext, "push.oppo.secret")); // 接入OPPO推送
        MeizuRegister.register(applicationContext, MetaUtil.value(applicationContext, "push.meizu.id"), MetaUtil.value(applicationContext, "push.meizu.key")); // 接入魅族推送
        GcmRegister.register(applicationContext, MetaUtil.value(applicationContext, "push.google.sendId"), MetaUtil.value(applicationContext, "push.google.applicationId")); // 接入FCM/GCM初始化推送
    }

    public static void initNotificationChannel(NotificationManager notificationManager) {
        Logger.d(TAG, "init notification channel");
        Logger.d(TAG, Build.VERSION.SDK_INT);
        // Notification channels exist only from Android 8.0 (API 26); on older versions this
        // method only logs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Name and description are looked up through i18n when this runs. If a channel with
            // this id already exists, Android updates only its name and description, so
            // importance, lights and vibration stay as first created.
            NotificationChannel notificationChannel = new NotificationChannel("shoteyes", i18n.t("new_message_notice"), importance);
            notificationChannel.setDescription(i18n.t("message_type"));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // Android reads this pattern as 100 ms of waiting, then 400 ms of vibration.
            notificationChannel.setVibrationPattern(new long[]{100, 400});
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Builds one custom notification style with two flags set and registers it with the shared
     * CustomNotificationBuilder under the number 1.
     */
    public static void initNotification() {
        Logger.d(TAG, "init notification");
        //自定义推送通知样式
        BasicCustomPushNotification notification = new BasicCustomPushNotification();
        notification.setServerOptionFirst(true);
        notification.setBuildWhenAppInForeground(true);
        CustomNotificationBuilder.getInstance().setCustomNotification(1, notification);
    }

    /**
     * NoticePopupActivity and PushMessageReceiver declare the same tag string, so logs from all
     * three classes share it.
     */
    final static private String TAG = "alipush";
    final static private I18n i18n = I18n.share();

    /**
     * Codes passed first to promise.reject, one per React method; JavaScript receives them as the
     * error's code and can tell the failing call apart by it.
     */
    final static private String E_BIND_TAG_ERROR = "BIND_TAG_ERROR";
    final static private String E_UNBIND_TAG_ERROR = "UNBIND_TAG_ERROR";
    final static private String E_BIND_ACCOUNT_ERROR = "BIND_ACCOUNT_ERROR";
    final static private String E_UNBIND_ACCOUNT_ERROR = "UNBIND_ACCOUNT_ERROR";
}
