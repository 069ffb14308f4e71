package com.tallevik;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.masteratul.exceptionhandler.ReactNativeExceptionHandlerPackage;
import com.tallevik.exception.ExceptionManager;
import com.tallevik.logger.Logger;
import com.tallevik.util.MemoryCache;

import java.util.Arrays;
import java.util.List;

/**
 * The app: holds the React Native host with every package of the native side, and the app-wide
 * memory cache.
 */
public class MainApplication extends Application implements ReactApplication {
    private static final MemoryCache cache = new MemoryCache();

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(
                new MainReactPackage(),
                new ReactNativeExceptionHandlerPackage(),
                new AppPackage()
            );
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    public static MemoryCache getCache() {
        return cache;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SoLoader.init(this, false);
        Logger.initLogger(this);
        com.tallevik.logger.thirdparty.Logger.init(this);
        ExceptionManager.initNativeExceptionHandler(this);
        cn.raltalin.light.push.AliPush.initNotificationChannel(
            (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE), "shoteyes",
            com.tallevik.util.I18n.Companion.share().t("new_message_notice"),
            com.tallevik.util.I18n.Companion.share().t("message_type"));
    }

    /**
     * Starts the third-party SDKs; called by Util.agreePrivacy once the user has agreed to the
     * privacy policy.
     */
    public void initThirdSDk() {
        cn.raltalin.light.push.AliPush.initCloudChannel(this);
        cn.raltalin.light.push.AliPush.initAuxiliaryChannel(this);
        cn.raltalin.light.push.AliPush.initNotification(null);
    }
}
