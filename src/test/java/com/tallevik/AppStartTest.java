/*
 * Checks a launch from the manifest: the application class, the root view and its primary-colour
 * background, and that no React Native module or view manager name is registered twice across the
 * instance manager.
 */
package com.tallevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.uimanager.ViewManager;
import com.tallevik.stubs.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsFromManifestWithRootViewAndUniqueNames() {
        MainActivity activity = Start.launch().get();
        // The manifest's application class lives in a different package from MainActivity.
        assertEquals(cn.raltalin.shoteyes.ajis.MainApplication.class, activity.getApplication().getClass());

        // The root view is the first child of the content frame.
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root instanceof RNRootView);
        assertEquals(ContextCompat.getColor(activity, R.color.primaryColor), ((ColorDrawable) root.getBackground()).getColor());

        ReactInstanceManager manager = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        // The list holds every registered module and view manager name, so a name that appears
        // twice shows up as a repeat.
        List<String> names = JsSide.registeredNames(manager);
        // one object that is both module and view manager (EzvizView) is one registration
        for (ViewManager viewManager : manager.getOrCreateViewManagers(JsSide.context)) {
            if (JsSide.modules.get(viewManager.getName()) == viewManager) names.remove(viewManager.getName());
        }
        Set<String> unique = new HashSet<>(names);
        // Any repeated name makes the set smaller than the list.
        assertEquals(names.size(), unique.size());
    }
}
