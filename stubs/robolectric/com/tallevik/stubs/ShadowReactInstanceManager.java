// Stand-in for the bridge start of React Native under Robolectric: no JS engine can run, so only the
// part that would start one is stood in for. React Native's own logic decides when a context is made
// (the first createReactContextInBackground, then each recreateReactContextInBackground); the React
// context is then made on the UI thread with the native modules of every package, JS "loads" the
// bundle of the manager's loader, and no JS renders into the root view.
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
    protected void recreateReactContextInBackgroundInner() {
        JsSide.startContext(real);
    }

    @Implementation
    protected void attachRootViewToInstance(ReactRoot reactRoot) {
    }
}
