/*
 * Registers EzvizManager with React Native as both a native module and a view manager. Whichever
 * list is asked for first creates a single instance, and both lists return it. The JavaScript
 * methods and the view therefore share one player and view state.
 */
package com.tallevik.ezviz;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class EzvizPackage implements ReactPackage {
    private EzvizManager instance = null;

    public EzvizPackage() {
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The instance keeps the context it was first built with, even if a later call passes
        // another.
        if (this.instance == null) {
            instance = new EzvizManager(reactContext);
        }

        return Collections.singletonList(this.instance);
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        if (this.instance == null) {
            instance = new EzvizManager(reactContext);
        }

        return Collections.singletonList(this.instance);
    }
}
