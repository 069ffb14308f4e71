/*
 * Bridges the Alibaba Cloud push SDK to React Native and sets up its channels. The JS methods bind
 * or unbind an account or a device tag through the service returned by PushServiceFactory. They
 * settle the promise only when the SDK calls back: with true for accounts, with the tag for tags,
 * or by rejecting with a module error code and an Exception that carries the SDK error code and
 * text. The static initializers are not exposed to JS. initCloudChannel initializes the factory
 * and registers the device. initAuxiliaryChannel registers the vendor channels from manifest
 * meta-data. initNotificationChannel creates an Android 8+ channel, and initNotification sets the
 * notification style.
 */
package cn.raltalin.light.push;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import com.tallevik.logger.Logger;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.HonorRegister;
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

public class AliPush extends ReactContextBaseJavaModule {
    private static final String TAG = "alipush";
    private static final String E_BIND_ACCOUNT_ERROR = "BIND_ACCOUNT_ERROR";
    private static final String E_UNBIND_ACCOUNT_ERROR = "UNBIND_ACCOUNT_ERROR";
    private static final String E_BIND_TAG_ERROR = "BIND_TAG_ERROR";
    private static final String E_UNBIND_TAG_ERROR = "UNBIND_TAG_ERROR";

    public AliPush(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "AliPush";
    }

    /**
     * 绑定账号
     *
     * @param account 账号
     */
    @ReactMethod
    public void bindAccount(String account, final Promise promise) {
        Logger.d(TAG, "bindAccount, account: " + account);
        // The promise stays pending until the SDK invokes one of these callbacks; returning from
        // bindAccount settles nothing.
        PushServiceFactory.getCloudPushService().bindAccount(account, new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                promise.resolve(true);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                String msg = "bind account failed. errorCode: " + errorCode + ", errorMsg: " + errorMessage;
                if ("10109".equals(errorCode)) {
                }
                Logger.e(TAG, msg);
                // The JS-visible message is empty; the error code and text travel inside the
                // wrapped Exception's message.
                promise.reject(E_BIND_ACCOUNT_ERROR, "", new Exception(msg));
            }
        });
    }

    /**
     * 解绑定账号
     */
    @ReactMethod
    public void unbindAccount(final Promise promise) {
        Logger.d(TAG, "unbindAccount");
        PushServiceFactory.getCloudPushService().unbindAccount(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                promise.resolve(true);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Logger.e(TAG, "unbind account failed. errorCode: " + errorCode + ", errorMsg: " + errorMessage);
                // The log line and the exception message differ slightly in spacing after the
                // colons, so match on the code value rather than the exact text.
                promise.reject(E_UNBIND_ACCOUNT_ERROR, "", new Exception("unbind account failed. errorCode:" + errorCode + ", errorMsg:" + errorMessage));
            }
        });
    }

    /**
     * 绑定标签，目标是设备
     *
     * @param tag 标签组（设备分群）
     */
    @ReactMethod
    public void bindTag(final String tag, final Promise promise) {
        // The single tag is wrapped in a one-element array and bound with DEVICE_TARGET, so it
        // applies to this device rather than to an account.
        PushServiceFactory.getCloudPushService().bindTag(
                CloudPushService.DEVICE_TARGET, new String[] { tag }, null, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                // Resolves with the tag string rather than true, so the JS side gets back the tag
                // that was bound.
                promise.resolve(tag);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Logger.e(TAG, "bind tag failed. errorCode: " + errorCode + ", errorMsg: " + errorMessage);
                promise.reject(E_BIND_TAG_ERROR, "", new Exception("bind tag failed. errorCode:" + errorCode + ", errorMsg:" + errorMessage));
            }
        });
    }

    /**
     * 解绑标签
     * @param tag 标签组（设备分群）
     */
    @ReactMethod
    public void unbindTag(final String tag, final Promise promise) {
        PushServiceFactory.getCloudPushService().unbindTag(
                CloudPushService.DEVICE_TARGET, new String[] { tag }, null, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                // As with bindTag, the tag is echoed back on success.
                promise.resolve(tag);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Logger.e(TAG, "unbind tag failed. errorCode: " + errorCode + ", errorMsg: " + errorMessage);
                promise.reject(E_UNBIND_TAG_ERROR, "", new Exception("unbind tag failed. errorCode:" + errorCode + ", errorMsg:" + errorMessage));
            }
        });
    }

    /**
     *  推送通道初始化
     */
    public static void initCloudChannel(Context applicationContext) {
        // The factory is initialized with the application context before the service is fetched
        // and registered.
        PushServiceFactory.init(applicationContext);
        final CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.setLogLevel(2);
        pushService.register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                // The device id is read only inside the success callback, after registration has
                // completed.
                Logger.d(TAG, "init cloud channel success. device id: " + pushService.getDeviceId());
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                String msg = "init cloud channel failed. errorcode: " + errorCode + ", errorMessage: " + errorMessage;
                // Two specific codes are logged at debug level and every other code at error
                // level. No code leads to a retry or to other handling.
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
     * 初始化小米/华为/魅族/OPPO等厂商辅助通道
     */
    public static void initAuxiliaryChannel(Context applicationContext){
        Logger.d(TAG, "init auxiliary channel");
        try {
            // GET_META_DATA fills appInfo.metaData with the manifest's meta-data entries, which
            // supply each vendor's ids and keys below. If the package lookup fails, the exception
            // is only logged and none of the vendor channels is registered.
            ApplicationInfo appInfo = applicationContext.getPackageManager().getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);

            //接入小米辅助推送
            MiPushRegister.register(applicationContext, appInfo.metaData.getString("push.xiaomi.id"), appInfo.metaData.getString("push.xiaomi.key"));
            //接入华为辅助推送
            HuaWeiRegister.register((Application) applicationContext);
            //接入 vivo 辅助推送
            VivoRegister.register(applicationContext);
            //接入 Oppo 辅助推送
            OppoRegister.register(applicationContext, appInfo.metaData.getString("push.oppo.key"), appInfo.metaData.getString("push.oppo.secret"));
            //接入魅族辅助推送
            MeizuRegister.register(applicationContext, appInfo.metaData.getString("push.meizu.id"), appInfo.metaData.getString("push.meizu.key"));
            //接入FCM/GCM初始化推送
            GcmRegister.register(applicationContext, appInfo.metaData.getString("push.google.sendId"), appInfo.metaData.getString("push.google.applicationId"), appInfo.metaData.getString("push.google.projectId"), appInfo.metaData.getString("push.google.apiKey"));
            // 注册荣耀 push
            HonorRegister.register((Application)applicationContext);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d(TAG, "fail to get applicationInfo", e);
        }
    }

    /**
     * 通知通道的创建方法
     */
    public static void initNotificationChannel(NotificationManager manager, String channelId, String name, String desc) {
        Logger.d(TAG, "init notification channel");
        Logger.d(TAG, Build.VERSION.SDK_INT);

        // 仅适用 Android 8 及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(desc);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            // The values are off/on durations in milliseconds: wait 100 ms, then vibrate for 400
            // ms.
            channel.setVibrationPattern(new long[] {100, 400});
            // Creating a channel whose id already exists does not reset its importance or the
            // user's changes; only the name and description are updated.
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * 初始化通知
     */
    public static void initNotification(Integer smallIconId) {
        Logger.d(TAG, "init notification");
        BasicCustomPushNotification notification = new BasicCustomPushNotification();
        notification.setServerOptionFirst(true);
        // 应用内通知弹出SDK开关
        notification.setBuildWhenAppInForeground(true);
        // 设置提醒方式
        notification.setRemindType(3);
        // A null id skips setStatusBarDrawable, leaving the icon as the SDK otherwise sets it.
        if (smallIconId != null) notification.setStatusBarDrawable(smallIconId);
        CustomNotificationBuilder.getInstance().setCustomNotification(1, notification);
    }
}
