/*
 * A React Native view manager that creates a SplashView for each instance and exposes it to
 * JavaScript under the name that getName returns.
 */
package com.tallevik.splash;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class SplashViewManager extends SimpleViewManager<SplashView> {
    @NonNull
    @Override
    protected SplashView createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new SplashView(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "RCTShotEyesSplashView";
    }
}
