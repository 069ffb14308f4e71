// Stand-in for the bridge start of React Native under Robolectric: no JS engine can run, so the
// React context is made on the UI thread with the native modules of every package, and no JS
// renders into the root view.
package com.tallevik.stubs;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.uimanager.ReactRoot;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ReactInstanceManager.class)
public class ShadowReactInstanceManager {
    @RealObject
    private ReactInstanceManager real;

    @Implementation
    protected void createReactContextInBackground() {
        JsSide.startContext(real);
    }

    @Implementation
    protected void recreateReactContextInBackground() {
        JsSide.startContext(real);
    }

    @Implementation
    protected void attachRootViewToInstance(ReactRoot reactRoot) {
    }
}
