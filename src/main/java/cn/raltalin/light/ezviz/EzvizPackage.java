/*
 * Registers the Ezviz module with React Native. It builds one EzvizManager lazily and hands back
 * that same object as both the native module and the view manager, whichever list is asked for
 * first, so the two roles share its state.
 */
package cn.raltalin.light.ezviz;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class EzvizPackage implements ReactPackage {
  private EzvizManager instance = null;

  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    if (instance == null) {
      instance = new EzvizManager(reactContext);
    }
    return Collections.singletonList(instance);
  }

  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    if (instance == null) {
      instance = new EzvizManager(reactContext);
    }
    return Collections.singletonList(instance);
  }
}
