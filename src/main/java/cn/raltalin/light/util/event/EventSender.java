/*
 * Holds device events for JavaScript until the front end reports it is ready, then delivers them
 * in arrival order. emit appends the name and body to the static notice list while frontReady is
 * false. Once frontReady is true, emit sends through RCTDeviceEventEmitter, waiting for the React
 * context if none exists yet. ready is called from JavaScript: it sets frontReady, asks
 * MainActivity to reset its background through reflection, and drains the queue by calling emit
 * again. The queue and flag are static and guarded by the EventSender class lock, which emit holds
 * as a static synchronized method.
 */
package cn.raltalin.light.util.event;

import android.content.Context;

import com.tallevik.logger.Logger;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventSender extends ReactContextBaseJavaModule {
    private static final String TAG = "eventsender";
    private final ReactApplicationContext reactContext;
    /**
     * Each entry is a map with "name" and "body" keys. The list is shared across instances and
     * drained only by ready.
     */
    private static final List<Map<String,Object>> notice = new ArrayList<>();
    /**
     * Only ready sets this to true and nothing clears it, so once ready runs, every later emit
     * sends without queuing.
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
    public void ready () {
        frontReady = true;
        Logger.d(TAG, "ready");
        // The cast requires the current activity to be a ReactActivity.
        ReactActivity activity =(ReactActivity) reactContext.getCurrentActivity();
        //利用反射 调用MainActivity中的方法
        if (activity != null)
            try {
                // This calls MainActivity's no-argument resetBackground. getDeclaredMethod can
                // find a private method, which setAccessible then makes callable. Failures are
                // only logged.
                Class<?> clazz = Class.forName(activity.getPackageName() + ".MainActivity");
                Method method = clazz.getDeclaredMethod("resetBackground");
                if (method != null) {
                    method.setAccessible(true);
                    method.invoke(activity);
                }
            } catch (ClassNotFoundException e) {
                Logger.e(TAG, "fail to  resetBackground ClassNotFoundException", e);
            } catch (IllegalAccessException e) {
                Logger.e(TAG, "fail to  resetBackground IllegalAccessException", e);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "fail to  resetBackground IllegalArgumentException", e);
            } catch (InvocationTargetException e) {
                Logger.e(TAG, "fail to  resetBackground InvocationTargetException", e);
            } catch (NoSuchMethodException e) {
                Logger.e(TAG, "fail to  resetBackground, NoSuchMethodException", e);
            }

            // Held against emit(), so an event queued from another thread is either drained here or
            // sent directly.
            synchronized (EventSender.class) {
                // The if above covers only the try statement, so this drain runs whether or not an
                // activity was found.
                if(notice.size() == 0) {
                    return;
                }
                do {
                    Map<String, Object> event = notice.get(0);
                    // frontReady is already true, so each event is sent instead of queued again,
                    // and the re-entrant lock lets emit take it on this thread. Removing after
                    // emit keeps first-in, first-out order, and an event whose emit throws stays
                    // at the head.
                    EventSender.emit(this.getReactApplicationContext(), (String) event.get("name"), event.get("body"));
                    notice.remove(0);
                } while(notice.size() != 0);
            }
    }

    public static synchronized void emit(
        Context context, String name, Object body
    ) {
        Logger.d(TAG, "send a event to shoteyes. name: " + name);
        if (!frontReady) {
            Logger.d(TAG, "front not ready");
            Map<String, Object> event = new HashMap<>();
            event.put("name", name);
            event.put("body", body);
            notice.add(event);
            return;
        }
        // The context's application must be a ReactApplication, or this cast throws
        // ClassCastException.
        ReactApplication reactApp = ((ReactApplication) context.getApplicationContext());
        ReactInstanceManager reactInstanceManager = reactApp.getReactNativeHost().getReactInstanceManager();
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        if (reactContext != null) {
            Logger.d(TAG, "do emit immediately");
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(name, body);
        } else {
            Logger.d(TAG, "waiting react context initialized");
            // This registers a one-shot listener that removes itself after emitting. Each pending
            // call adds its own listener, and each listener fires once.
            reactInstanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
                @Override
                public void onReactContextInitialized(ReactContext context) {
                    Logger.d(TAG, "do emit");
                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(name, body);
                    reactInstanceManager.removeReactInstanceEventListener(this);
                }
            });
        }
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Keep: Required for RN built in Event Emitter Calls.
    }
}
