/*
 * Checks the view that RCTShotEyesSplashView creates. It shows the splash drawable, and once it is
 * attached under the activity content it paints the root's background with the primary color. When
 * EventSender.ready() reports that JS is up, the background turns white. Each background check
 * idles the main looper first, because the change is posted rather than applied at once.
 */
package com.tallevik.splash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.facebook.react.ReactApplication;
import com.facebook.react.uimanager.ThemedReactContext;
import com.tallevik.MainActivity;
import com.tallevik.R;
import com.tallevik.Start;
import com.tallevik.stubs.JsSide;

import cn.raltalin.light.util.event.EventSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashViewTest {
    @Test
    public void splashShowsTheImageOnPrimaryColorUntilJsIsReady() {
        MainActivity activity = Start.launch().get();
        SplashViewManager manager = JsSide.viewManager(((ReactApplication) activity.getApplication())
            .getReactNativeHost().getReactInstanceManager(), "RCTShotEyesSplashView");
        SplashView splash = manager.createViewInstance(new ThemedReactContext(JsSide.context, activity));
        // getCreatedFromResId ties the drawable to R.drawable.splash without comparing pixels.
        assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());

        // The first child of android.R.id.content is the root whose background the splash paints.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        root.addView(splash);
        shadowOf(Looper.getMainLooper()).idle();
        // The background is a bitmap, and its pixel at (0, 0) is checked against the primary
        // color.
        assertEquals(ContextCompat.getColor(activity, R.color.primaryColor), ((BitmapDrawable) root.getBackground()).getBitmap().getPixel(0, 0));

        ((EventSender) JsSide.nativeModule("EventSender")).ready();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.WHITE, ((BitmapDrawable) root.getBackground()).getBitmap().getPixel(0, 0));
    }
}
