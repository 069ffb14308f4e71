// Stand-in for the JS side of the app under Robolectric (its JavaScript is not part of this
// project): it makes the React context that the bridge would make, holds the native modules and
// view managers the packages register, and records what native code sends to JS.
package com.tallevik.stubs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JSBundleLoaderDelegate;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class JsSide {
    /** One call from native code to a JS module: module, method and arguments. */
    public static final class Call {
        public final String module;
        public final String method;
        public final List<Object> args;

        Call(String module, String method, Object[] args) {
            this.module = module;
            this.method = method;
            this.args = args == null ? new ArrayList<>() : Arrays.asList(args);
        }

        @Override
        public String toString() {
            return module + "." + method + args;
        }
    }

    public static final List<Call> calls = new CopyOnWriteArrayList<>();
    public static final Map<String, NativeModule> modules = new LinkedHashMap<>();
    public static ReactApplicationContext context;
    /** The bundle the current context's JS runs: what the manager's bundle loader hands the JS engine. */
    public static String bundle;

    private JsSide() {
    }

    /** Forgets what earlier runs left: Robolectric keeps static state between tests. */
    public static void reset() {
        calls.clear();
        modules.clear();
        context = null;
        bundle = null;
    }

    @SuppressWarnings("unchecked")
    static <T extends JavaScriptModule> T module(Class<T> jsInterface) {
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) return method.invoke(jsInterface, args);
                calls.add(new Call(jsInterface.getSimpleName(), method.getName(), args));
                return null;
            });
    }

    /** The bodies that RCTDeviceEventEmitter.emit received for this event name, oldest first. */
    public static List<Object> events(String name) {
        List<Object> bodies = new ArrayList<>();
        for (Call call : calls) {
            if (call.method.equals("emit") && name.equals(call.args.get(0))) bodies.add(call.args.get(1));
        }
        return bodies;
    }

    /** The native module JS knows by this name, from the context the app started. */
    @SuppressWarnings("unchecked")
    public static <T extends NativeModule> T nativeModule(String name) {
        return (T) modules.get(name);
    }

    /** The view manager JS knows by this name. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewManager> T viewManager(ReactInstanceManager manager, String name) {
        for (ViewManager viewManager : manager.getOrCreateViewManagers(context)) {
            if (viewManager.getName().equals(name)) return (T) viewManager;
        }
        return null;
    }

    /** Every native module name and view manager name the packages register, in order. */
    public static List<String> registeredNames(ReactInstanceManager manager) {
        List<String> names = new ArrayList<>();
        for (ReactPackage reactPackage : manager.getPackages()) {
            if (reactPackage instanceof TurboReactPackage) {
                names.addAll(((TurboReactPackage) reactPackage).getReactModuleInfoProvider().getReactModuleInfos().keySet());
            }
        }
        for (String name : modules.keySet()) if (!names.contains(name)) names.add(name);
        for (ViewManager viewManager : manager.getOrCreateViewManagers(context)) names.add(viewManager.getName());
        return names;
    }

    static void startContext(ReactInstanceManager manager) {
        try {
            Context app = (Context) field(manager, "mApplicationContext").get(manager);
            ReactApplicationContext reactContext = new ReactApplicationContext(app);
            reactContext.initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(
                ReactQueueConfigurationSpec.createDefault(), e -> { throw new RuntimeException(e); }));
            modules.clear();
            for (ReactPackage reactPackage : manager.getPackages()) {
                if (reactPackage instanceof TurboReactPackage) {
                    // React Native's own modules start when first called, but those marked for eager init
                    // (FrescoModule, which sets up the image pipeline) start with the bridge.
                    TurboReactPackage turbo = (TurboReactPackage) reactPackage;
                    for (ReactModuleInfo info : turbo.getReactModuleInfoProvider().getReactModuleInfos().values()) {
                        if (info.needsEagerInit()) modules.put(info.name(), turbo.getModule(info.name(), reactContext));
                    }
                    continue;
                }
                for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                    modules.put(module.getName(), module);
                }
            }
            for (NativeModule module : modules.values()) module.initialize();
            // Fresco's native memory (libimagepipeline.so) can't load on a JVM, and Robolectric's
            // BitmapFactory doesn't decode into a reused bitmap: the image pipeline that FrescoModule set
            // up is set up again on Java heap memory, decoding each image into a bitmap of its own.
            Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .setImageDecoder((encoded, length, quality, options) -> new CloseableStaticBitmap(
                    BitmapFactory.decodeStream(encoded.getInputStream()), Bitmap::recycle, quality, 0))
                .build());
            context = reactContext;
            bundle = ((JSBundleLoader) field(manager, "mBundleLoader").get(manager)).loadScript((JSBundleLoaderDelegate)
                Proxy.newProxyInstance(JsSide.class.getClassLoader(), new Class<?>[]{JSBundleLoaderDelegate.class}, (p, m, a) -> null));
            field(manager, "mCurrentReactContext").set(manager, reactContext);
            Method lifecycle = ReactInstanceManager.class.getDeclaredMethod("moveReactContextToCurrentLifecycleState");
            lifecycle.setAccessible(true);
            lifecycle.invoke(manager);
            @SuppressWarnings("unchecked")
            Collection<ReactInstanceEventListener> listeners =
                (Collection<ReactInstanceEventListener>) field(manager, "mReactInstanceEventListeners").get(manager);
            for (ReactInstanceEventListener listener : new ArrayList<>(listeners)) {
                listener.onReactContextInitialized(reactContext);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
