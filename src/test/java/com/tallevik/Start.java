package com.tallevik;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.tallevik.stubs.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric (README): MainApplication from the manifest, MainActivity
 * through its launcher intent; prints what MainActivity shows and the RN names the app registered.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Starts the app the way the launcher does, in a fresh process. */
    public static ActivityController<MainActivity> launch() {
        JsSide.reset();
        freshStatics(cn.raltalin.light.util.event.EventSender.class);
        freshStatics(com.tallevik.event.EventSender.class);
        freshCache(androidx.core.content.FileProvider.class, "sCache");
        freshCache(com.theweflex.react.WeChatModule.class, "modules");
        com.tallevik.util.MemoryCache.clearAll(null);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    @Test
    public void run() {
        MainActivity activity = launch().get();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Activity:    " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "  ");
        System.out.println("Registered RN names:");
        for (String name : JsSide.registeredNames(((ReactApplication) activity.getApplication())
                .getReactNativeHost().getReactInstanceManager())) {
            System.out.println("  " + name);
        }
    }

    /**
     * Robolectric keeps static state between tests in one JVM; a new process starts without it.
     */
    static void freshStatics(Class<?> type) {
        try {
            java.lang.reflect.Field ready = type.getDeclaredField("frontReady");
            ready.setAccessible(true);
            ready.set(null, false);
            java.lang.reflect.Field queue = type.getDeclaredField("notice");
            queue.setAccessible(true);
            ((java.util.List<?>) queue.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A static map or list a library fills in a run (FileProvider's roots from the first run's files
     * dir, WeChat's modules of each React context).
     */
    static void freshCache(Class<?> type, String name) {
        try {
            java.lang.reflect.Field cache = type.getDeclaredField(name);
            cache.setAccessible(true);
            Object held = cache.get(null);
            if (held instanceof java.util.Map) ((java.util.Map<?, ?>) held).clear();
            else ((java.util.Collection<?>) held).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void print(View view, String indent) {
        Drawable background = view.getBackground();
        String fill = background instanceof ColorDrawable
            ? String.format(" background=#%08X", ((ColorDrawable) background).getColor()) : "";
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight() + fill);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
