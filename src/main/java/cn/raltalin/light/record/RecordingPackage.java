/*
 * Registers one RecordingManager as both a native module and a view manager. Whichever method
 * React Native calls first creates it, and the other method returns that same instance, so the JS
 * methods and the view share one manager and its single RecordingView.
 */
package cn.raltalin.light.record;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class RecordingPackage implements ReactPackage {
    private RecordingManager instance = null;

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
        if (instance == null) {
            instance = new RecordingManager(reactApplicationContext);
        }
        return Collections.<NativeModule>singletonList(instance);
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        if (instance == null) {
            instance = new RecordingManager(reactApplicationContext);
        }
        return Collections.<ViewManager>singletonList(instance);
    }
}
