package com.tallevik;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

import cn.raltalin.light.amap.AMapViewManager;
import cn.raltalin.light.feishu.Feishu;
import cn.raltalin.light.gmap.GMapViewManager;

/**
 * The one screen of the app: React Native renders into its RNRootView.
 */
public class MainActivity extends ReactActivity {
    private RNDelegate delegate;
    private Bitmap mSplashBitMap;
    private Application.ActivityLifecycleCallbacks mLifecycleCallback;
    private Runnable mBackRunnable;

    @Override
    protected String getMainComponentName() {
        return "ShotEyes";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        delegate = new RNDelegate(this, getMainComponentName());
        return delegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configStatusBar(this);
        Feishu.handleIntent(this, getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The Lark app returns its sign-in answer to this activity.
        Feishu.handleIntent(this, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The map views started the camera on this activity; its photo goes back to the last of them.
        if (AMapViewManager.getLastAMapView() != null) AMapViewManager.onActivityResult(requestCode, resultCode, data, AMapViewManager.getLastAMapView());
        if (GMapViewManager.getLastGMapView() != null) GMapViewManager.onActivityResult(requestCode, resultCode, data, GMapViewManager.getLastGMapView());
    }

    /**
     * Colours the status bar of any activity of the app with primaryColor.
     */
    public static void configStatusBar(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.primaryColor));
    }

    /**
     * The splash image to show instead of the bundled one; null when there is none.
     */
    public Bitmap getSplashBitmap() {
        return mSplashBitMap;
    }

    /**
     * Behind the splash view: the root shows primaryColor.
     */
    public void setDefaultBackground() {
        delegate.setBackground(ContextCompat.getColor(this, R.color.primaryColor));
    }

    /**
     * JS is ready: the root goes back to a plain white background for the screens.
     */
    public void resetBackground() {
        delegate.setBackground(Color.WHITE);
    }

    /**
     * The activity's one lifecycle hook: the video player that plays last sets it, and Ezviz clears
     * it under the other name when it stops.
     */
    public void setmLifecycleCallback(Application.ActivityLifecycleCallbacks callback) {
        mLifecycleCallback = callback;
    }

    public void setLifecycleCallback(Application.ActivityLifecycleCallbacks callback) {
        mLifecycleCallback = callback;
    }

    public void setBackRunnable(Runnable runnable) {
        mBackRunnable = runnable;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mLifecycleCallback != null) mLifecycleCallback.onActivityResumed(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mLifecycleCallback != null) mLifecycleCallback.onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLifecycleCallback != null) mLifecycleCallback.onActivityDestroyed(this);
    }

    @Override
    public void onBackPressed() {
        if (mBackRunnable != null) {
            // Leaving full screen takes one back press; the next one is the app's again.
            Runnable back = mBackRunnable;
            mBackRunnable = null;
            back.run();
        } else {
            super.onBackPressed();
        }
    }
}
