/*
 * Delivers named events from native code to JavaScript through the device event emitter and holds
 * them back until the JavaScript side says it is listening. emit() adds events to a static queue
 * until ready() is called from JavaScript. ready() then sends the queue in arrival order. After
 * that, emit() sends at once if a React context exists, or else waits for one to be created. The
 * queue and the ready flag are static, so all instances and static callers share them.
 */
package com.tallevik.event;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tallevik.MainActivity;
import com.tallevik.MainApplication;
import com.tallevik.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventSender extends ReactContextBaseJavaModule {
    private static final String TAG = "eventsender";
    private final ReactApplicationContext reactContext;
    /**
     * Pending events, oldest first, each a map with "name" and "body" keys.
     */
    private static final List<Map<String, Object>> notice = new ArrayList<>();
    /**
     * Once set by ready(), nothing shown sets this back to false.
     */
    private static Boolean frontReady = false;

    public EventSender(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "EventSender";
    }

    @ReactMethod
    public void ready() {
        // Must be set before the flush below, or each re-emitted event would be queued again and
        // the loop would never end.
        frontReady = true;
        Logger.d(TAG, "ready");
        // The cast assumes the current activity, if any, is a MainActivity.
        MainActivity activity = (MainActivity) this.reactContext.getCurrentActivity();

        if (activity != null) {
            activity.resetBackground();
        }

        // Sends and removes the head each time, so events reach JavaScript in the order emit()
        // received them.
        if (notice.size() != 0) {
            do {
                Map<String, Object> event = notice.get(0);
                emit(this.getReactApplicationContext(), (String) event.get("name"), event.get("body"));
                notice.remove(0);
            } while (notice.size() != 0);
        }
    }

    public static void emit(Context context, final String name, final Object data) {
        Logger.d(TAG, "send a event to shoteyes. name: " + name);
        if (!frontReady) {
            Logger.d(TAG, "front not ready");
            Map<String, Object> event = new HashMap<>();
            event.put("name", name);
            event.put("body", data);
            notice.add(event);
        } else {
            // Requires the application object to be a MainApplication, because the instance
            // manager is reached through its React Native host.
            final ReactInstanceManager reactInstanceManager = ((MainApplication) context.getApplicationContext()).getReactNativeHost().getReactInstanceManager();
            ReactContext reactContext = reactInstanceManager.getCurrentReactContext();

            if (reactContext != null) {
                Logger.d(TAG, "do emit immediately");
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(name, data);
            } else {
                Logger.d(TAG, "waiting react context initialized");
                // With no live React context yet, the event is sent from a listener when the
                // context comes up.
                reactInstanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
                    @Override
                    public void onReactContextInitialized(ReactContext context) {
                        Logger.d(TAG, "do emit");
                        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit(name, data);

                        // The listener unregisters itself after one delivery, so the event is not
                        // sent again when a later context is created.
                        reactInstanceManager.removeReactInstanceEventListener(this);
                    }
                });
            }
        }
    }
}
