// Stand-in for the JS side of React Native's bridge under Robolectric: every JS module call
// (RCTDeviceEventEmitter.emit, RCTEventEmitter.receiveEvent, ...) is recorded in JsSide, and
// native modules are those the packages registered.
package com.tallevik.stubs;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactContext.class)
public class ShadowReactContext {
    @Implementation
    protected <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return JsSide.module(jsInterface);
    }

    @Implementation
    protected <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : JsSide.modules.values()) {
            if (nativeModuleInterface.isInstance(module)) return nativeModuleInterface.cast(module);
        }
        return null;
    }
}
