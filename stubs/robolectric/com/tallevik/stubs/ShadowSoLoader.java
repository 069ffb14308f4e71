// Stand-in for React Native's native loader (com.facebook.soloader.SoLoader) under Robolectric:
// the .so files of the AARs are Android builds that a JVM can't load, so loading is a no-op.
package com.tallevik.stubs;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, boolean nativeExopackage) {
    }

    @Implementation
    protected static void init(Context context, int flags) {
    }

    @Implementation
    protected static boolean loadLibrary(String name) {
        return true;
    }

    @Implementation
    protected static boolean loadLibrary(String name, int flags) {
        return true;
    }
}
