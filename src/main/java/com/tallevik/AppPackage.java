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
import com.tallevik.update.UpdateModule;
import com.tallevik.toast.ToastModule;

import java.util.Arrays;
import java.util.List;

/**
 * The native modules and view managers that no package of their own registers.
 */
public class AppPackage implements ReactPackage {
    /** GraffitiView is one object as view manager and as module (its save and clear). */
    private GraffitiSignManager graffitiSign;

    private GraffitiSignManager graffitiSign(ReactApplicationContext reactContext) {
        if (graffitiSign == null) graffitiSign = new GraffitiSignManager(reactContext);
        return graffitiSign;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
            new cn.raltalin.light.util.event.EventSender(reactContext),
            new cn.raltalin.light.util.Util(reactContext),
            new Logger(reactContext),
            new LogModule(reactContext),
            new ExceptionManager(reactContext),
            new CryptoModule(reactContext),
            new UpdateModule(reactContext),
            new cn.raltalin.light.push.AliPush(reactContext),
            new cn.raltalin.light.oss.AliOss(reactContext),
            new cn.raltalin.light.dingTalk.DDShare(reactContext),
            new MediaPickerModule(reactContext),
            new ToastModule(reactContext),
            new DocViewModule(reactContext),
            new Graffiti(reactContext),
            new GraffitiModule(reactContext),
            graffitiSign(reactContext),
            new TbsWebViewModule(reactContext),
            new Preview(reactContext),
            new com.tallevik.video.VideoUtilModule(reactContext),
            new cn.raltalin.light.media.Media(reactContext),
            new cn.raltalin.light.gmap.GMap(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(
            new SplashViewManager(),
            new cn.raltalin.light.imagepreview.PhotoZoomViewManager(),
            graffitiSign(reactContext),
            new com.tallevik.videoPlayer.PlayerViewManager(),
            new cn.raltalin.light.gmap.GMapViewManager(),
            new cn.raltalin.light.amap.AMapViewManager()
        );
    }
}
