/*
 * Registers the Analyse native module with React Native by supplying that one module and no view
 * managers.
 */
package cn.raltalin.light.analyse;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AnalysePackage implements ReactPackage {

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		return Collections.emptyList();
	}

	@Override
	public List<NativeModule> createNativeModules(
			ReactApplicationContext reactContext) {
		// A new Analyse is built for each React context passed in.
		return Arrays.<NativeModule>asList(new Analyse(reactContext));
	}

}
