/*
 * Opens a drawing screen for an image file and resolves a promise with the edited photo's path,
 * width and height. open stores the caller's promise in mPromise and starts the screen for a
 * result. The listener registered in the constructor then matches the result by request code,
 * settles that stored promise and clears it. Only one request is tracked at a time, so a second
 * open before a result replaces the stored promise.
 */
package com.tallevik.graffiti;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tallevik.mediapicker.entity.RCTPhoto;

public class GraffitiModule extends ReactContextBaseJavaModule {
    private final ActivityEventListener mActivityEventListener;
    private Promise mPromise;

    /**
     * Ties the returned activity result to this module; the listener ignores results with any
     * other request code.
     */
    public static final int GRAFFITI_REQ = 777;

    private static final String E_ACTION_CANCELLED = "E_ACTION_CANCELLED";

    public GraffitiModule(ReactApplicationContext context) {
        super(context);
        mActivityEventListener = getActivityEventListener();
        context.addActivityEventListener(mActivityEventListener);
    }


    @ReactMethod
    public void open(String filePath, Promise promise) {
        mPromise = promise;
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            promise.reject(E_ACTION_CANCELLED, "当前活动不存在");
            return;
        }
        try {
            final Intent intent = new Intent(currentActivity, cn.raltalin.light.graffiti.GraffitiActivity.class);
            intent.putExtra("path", filePath);
            currentActivity.startActivityForResult(intent, GRAFFITI_REQ);
        } catch (Exception e) {
            // Clearing mPromise here makes the listener ignore any later result carrying this
            // request code.
            mPromise.reject(E_ACTION_CANCELLED, "无法打开涂鸦择器");
            mPromise = null;
        }
    }

    @NonNull
    private BaseActivityEventListener getActivityEventListener() {
        return new BaseActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                if (requestCode == GRAFFITI_REQ && mPromise != null) {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        mPromise.reject(E_ACTION_CANCELLED, "操作取消");
                    } else if (resultCode == Activity.RESULT_OK) {
                        // A missing width or height extra defaults to 0.
                        RCTPhoto photo = new RCTPhoto(data.getStringExtra("path"),
                            data.getIntExtra("width", 0), data.getIntExtra("height", 0));
                        mPromise.resolve(photo.toWritableMap());
                    }
                    // Cleared after every result for this request code, so one promise is never
                    // settled twice.
                    mPromise = null;
                }
            }
        };
    }

    @Override
    public String getName() {
        return "GraffitiModule";
    }
}
