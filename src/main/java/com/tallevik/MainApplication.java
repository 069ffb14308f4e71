package com.tallevik;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.amap.api.location.AMapLocationClient;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.masteratul.exceptionhandler.ReactNativeExceptionHandlerPackage;
import com.tallevik.exception.ExceptionManager;
import com.tallevik.logger.Logger;
import com.tallevik.preview.PreviewUtil;
import com.tallevik.util.I18n;
import com.tallevik.util.MemoryCache;
import com.theweflex.react.WeChatPackage;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import cn.raltalin.light.analyse.Analyse;
import cn.raltalin.light.analyse.AnalysePackage;
import cn.raltalin.light.analyse.MetaUtil;
import cn.raltalin.light.ezviz.EzvizPackage;
import cn.raltalin.light.feishu.FeishuPackage;
import cn.raltalin.light.push.AliPush;
import cn.raltalin.light.record.RecordingPackage;

/**
 * The app: holds the React Native host with every package of the native side, and the app-wide
 * memory cache.
 */
public class MainApplication extends Application implements ReactApplication {
    private static final MemoryCache cache = new MemoryCache();
    private static final String BUNDLE = "android/index.android.bundle";
    private static String version;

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
                new EzvizPackage(),
                new RecordingPackage(),
                new AnalysePackage(),
                new FeishuPackage(),
                new WeChatPackage(),
                new AppPackage()
            );
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }

        @Override
        protected String getJSBundleFile() {
            return getJSBundlePath(MainApplication.this);
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    public static MemoryCache getCache() {
        return cache;
    }

    /**
     * The app's version: downloaded bundles are kept under Bundles/<version>/, so an app update
     * leaves the bundles of the older version behind.
     */
    public static String getVersion() {
        return version;
    }

    /**
     * The newest bundle downloaded for this app version (Bundles/<version>/<4-digit version>/),
     * else the one in the app's assets.
     */
    public static String getJSBundlePath(Context context) {
        File versionDir = new File(context.getExternalFilesDir("Bundles"), getVersion());
        String newest = null;
        File[] dirs = versionDir.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.getName().matches("\\d{4}") && new File(dir, BUNDLE).isFile()
                    && (newest == null || dir.getName().compareTo(newest) > 0)) newest = dir.getName();
            }
        }
        return newest == null ? "assets://index.android.bundle" : new File(versionDir, newest + "/" + BUNDLE).getAbsolutePath();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        SoLoader.init(this, false);
        Logger.initLogger(this);
        com.tallevik.logger.thirdparty.Logger.init(this);
        ExceptionManager.initNativeExceptionHandler(this);
        AliPush.initNotificationChannel(
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE), "shoteyes",
            I18n.share().t("new_message_notice"),
            I18n.share().t("message_type"));
    }

    /**
     * Starts the third-party SDKs; called by Util.agreePrivacy once the user has agreed to the
     * privacy policy.
     */
    public void initThirdSDk() {
        AliPush.initCloudChannel(this);
        AliPush.initAuxiliaryChannel(this);
        AliPush.initNotification(null);
        // AMap's location and search clients start only once the user has seen and agreed to the privacy policy.
        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);
        Analyse.initAnalyse(this, MetaUtil.value(this, "umeng.channel"));
        new PreviewUtil().initX5(this);
    }
}
