/*
 * Lists the app's own native modules and view managers for the React Native host.
 * createNativeModules and createViewManagers both go through graffitiSign, so the two lists hold
 * the same GraffitiSignManager object. Calls from JS and the drawn view therefore reach one
 * instance, and whichever list is built first creates it.
 */
package com.tallevik;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.tallevik.crypto.CryptoModule;
import com.tallevik.docviewer.DocViewModule;
import com.tallevik.exception.ExceptionManager;
import com.tallevik.graffiti.Graffiti;
import com.tallevik.graffiti.GraffitiModule;
import com.tallevik.graffiti.GraffitiSignManager;
import com.tallevik.logger.LogModule;
import com.tallevik.logger.Logger;
import com.tallevik.mediapicker.MediaPickerModule;
import com.tallevik.preview.Preview;
import com.tallevik.splash.SplashViewManager;
import com.tallevik.tbs.TbsWebViewModule;
import com.tallevik.toast.ToastModule;
import com.tallevik.update.UpdateModule;
import com.tallevik.video.VideoUtilModule;
import com.tallevik.videoPlayer.PlayerViewManager;

import java.util.Arrays;
import java.util.List;

import cn.raltalin.light.amap.AMapViewManager;
import cn.raltalin.light.dingTalk.DDShare;
import cn.raltalin.light.gmap.GMap;
import cn.raltalin.light.gmap.GMapViewManager;
import cn.raltalin.light.imagepreview.PhotoZoomViewManager;
import cn.raltalin.light.media.Media;
import cn.raltalin.light.oss.AliOss;
import cn.raltalin.light.push.AliPush;
import cn.raltalin.light.util.Util;
import cn.raltalin.light.util.event.EventSender;

/**
 * The native modules and view managers that no package of their own registers.
 */
public class AppPackage implements ReactPackage {
    /** GraffitiView is one object as view manager and as module (its save and clear). */
    private GraffitiSignManager graffitiSign;

    /**
     * Created on the first call with that call's context; later calls return it and ignore their
     * context argument. There is no locking, so the sharing holds only when the two list builds do
     * not run at the same time.
     */
    private GraffitiSignManager graffitiSign(ReactApplicationContext reactContext) {
        if (graffitiSign == null) graffitiSign = new GraffitiSignManager(reactContext);
        return graffitiSign;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, so the host can read it, but adding or removing
        // entries throws UnsupportedOperationException.
        return Arrays.<NativeModule>asList(
            new EventSender(reactContext),
            new Util(reactContext),
            new Logger(reactContext),
            new LogModule(reactContext),
            new ExceptionManager(reactContext),
            new CryptoModule(reactContext),
            new UpdateModule(reactContext),
            new AliPush(reactContext),
            new AliOss(reactContext),
            new DDShare(reactContext),
            new MediaPickerModule(reactContext),
            new ToastModule(reactContext),
            new DocViewModule(reactContext),
            new Graffiti(reactContext),
            new GraffitiModule(reactContext),
            graffitiSign(reactContext),
            new TbsWebViewModule(reactContext),
            new Preview(reactContext),
            new VideoUtilModule(reactContext),
            new Media(reactContext),
            new GMap(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // If modules were built first, graffitiSign here returns that same object rather than a
        // new manager.
        return Arrays.<ViewManager>asList(
            new SplashViewManager(),
            new PhotoZoomViewManager(),
            graffitiSign(reactContext),
            new PlayerViewManager(),
            new GMapViewManager(),
            new AMapViewManager()
        );
    }
}
