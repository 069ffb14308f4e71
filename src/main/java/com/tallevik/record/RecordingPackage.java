/*
 * Registers one RecordingManager as both the native module and the view manager. Whichever factory
 * method runs first creates it with that call's context, and both return the same object. This is
 * what lets the module's stop call reach the view the manager created.
 */
package com.tallevik.record;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class RecordingPackage implements ReactPackage {

  private RecordingManager instance = null;

  public RecordingPackage() {}

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    if (instance == null) { instance = new RecordingManager(reactContext); }
    return Collections.singletonList(instance);
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    if (instance == null) { instance = new RecordingManager(reactContext); }
    return Collections.singletonList(instance);
  }
}
