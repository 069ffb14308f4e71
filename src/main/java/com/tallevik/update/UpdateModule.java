/*
 * Exposes a hot-update bridge for React Native bundles to JavaScript. Bundles live under the
 * external "Bundles" folder, one subfolder per app version and, inside it, one per bundle version
 * holding android/index.android.bundle. update hands downloads to UpdateService, checkNew picks
 * the newest local version, and restartApp reloads from the path MainApplication reports. A failed
 * reload falls back to recreating the current activity.
 */
package com.tallevik.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ReactRoot;
import com.tallevik.MainApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class UpdateModule extends ReactContextBaseJavaModule {

    private final String TAG = "TalleVikMainAPP";

    public UpdateModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void update(String url, String ver, String md5,Promise promise) {
        Log.i(TAG,"try download bundle "+ver);

        File bundleDir = getReactApplicationContext().getExternalFilesDir("Bundles");

        //检查版本是否存在
        File bundleVersionDir = new File(bundleDir,MainApplication.getVersion());
        File bundleFile = new File(bundleVersionDir,ver+"/android/index.android.bundle");
        // Same path the service writes to, e.g. Bundles/<app
        // version>/1203/android/index.android.bundle for ver "1203"; if it exists nothing is
        // downloaded.
        if(bundleFile.exists()){
            Log.i(TAG,"bundle "+ver+" found in local, cancel download");
            promise.resolve("done");
            return;
        }
        Intent  intent = new Intent(getReactApplicationContext(), UpdateService.class);
        intent.putExtra("url",url);
        intent.putExtra("ver",ver);
        intent.putExtra("md5",md5);
        getReactApplicationContext().startService(intent);

        promise.resolve("done");
    }

    @ReactMethod
    public void checkNew(String currentVer, Promise promise) {
        Log.i(TAG,"checkNew current ver : "+currentVer);

        String latest = "";
        File bundleDir = getReactApplicationContext().getExternalFilesDir("Bundles");
        File bundleVersionDir = new File(bundleDir,MainApplication.getVersion());
        try {
            if(bundleVersionDir.exists()){
                File[] files = bundleVersionDir.listFiles();
                List<File> fl = Arrays.asList(files);
                List<String> bundleVers = new ArrayList<>();
                for(File f : fl){
                    if(f.isDirectory()){
                        File indexFile = new File(f,"android/index.android.bundle");
                        if(indexFile.exists()){
                            //verify bundle version
                            String dirName = f.getName();
                            // Only names of exactly four digits count, so string compareTo orders
                            // them like numbers: with currentVer "1203", folders "1205" and "1210"
                            // pass and "0999" does not.
                            boolean match = Pattern.matches("^\\d{4}$", dirName);
                            if(match){
                                if(dirName.compareTo(currentVer)>0){
                                    bundleVers.add(dirName);
                                }
                            }
                        }
                    }
                }
                // Sorted ascending, so the last element is the newest, e.g. ["1205", "1210"]
                // yields "1210".
                Collections.sort(bundleVers);
                if(bundleVers.size()>0){
                    latest = bundleVers.get(bundleVers.size()-1);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if(TextUtils.isEmpty(latest)){
            Log.i(TAG,"not found newer bundle file");
        }else{
            Log.i(TAG,"found lastest bundle file ==>>> "+latest);
        }

        promise.resolve(latest);

    }

    @ReactMethod
    public void restartApp(Promise promise) {
        loadBundle();
        promise.resolve(true);
    }

    @Override
    public String getName() {
        return "UpdateModule";
    }

    /**
     * The loader is replaced before the context is recreated so the new context reads the new
     * bundle.
     */
    private void loadBundle() {
        String path = MainApplication.getJSBundlePath(getReactApplicationContext());
        if (path == null) return;
        try {
            final ReactInstanceManager instanceManager = resolveInstanceManager();
            if (instanceManager == null) return;
            setJSBundle(instanceManager, path);
            // Root views are UI objects, so clearing them and recreating the context run on the
            // main looper; failure there also falls back to recreating the activity.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        resetReactRootViews(instanceManager);
                        instanceManager.recreateReactContextInBackground();
                    } catch (Exception e) {
                        loadBundleLegacy();
                    }

                }
            });
        } catch (Exception e) {
            loadBundleLegacy();
        }

    }

    private ReactInstanceManager resolveInstanceManager() throws NoSuchFieldException, IllegalAccessException {
        // Returns null without a current activity, which makes loadBundle stop quietly; the
        // application must implement ReactApplication or the cast throws.
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) return null;
        return ((ReactApplication) currentActivity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    private void loadBundleLegacy() {
        final Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) return;
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentActivity.recreate();
            }
        });
    }

    /**
     * For each attached root read from the private field, removes its child views and resets its
     * id to View.NO_ID; a missing field propagates to loadBundle's fallback.
     */
    private void resetReactRootViews(ReactInstanceManager instanceManager) throws NoSuchFieldException, IllegalAccessException {
        Field mAttachedReactRoots = instanceManager.getClass().getDeclaredField("mAttachedReactRoots");
        mAttachedReactRoots.setAccessible(true);
        Set<ReactRoot> roots = (Set<ReactRoot>) mAttachedReactRoots.get(instanceManager);
        for (ReactRoot root : roots) {
            root.getRootViewGroup().removeAllViews();
            root.getRootViewGroup().setId(View.NO_ID);
        }
        mAttachedReactRoots.set(instanceManager, roots);
    }


    private void setJSBundle(ReactInstanceManager instanceManager, String latestJSBundleFile) throws IllegalAccessException {
        JSBundleLoader latestJSBundleLoader;
        try {
            if (latestJSBundleFile.toLowerCase().startsWith("assets://")) {
                latestJSBundleLoader = JSBundleLoader.createAssetLoader(getReactApplicationContext(), latestJSBundleFile, false);
            } else {
                latestJSBundleLoader = JSBundleLoader.createFileLoader(latestJSBundleFile);
            }
            final Field bundleLoaderField = instanceManager.getClass().getDeclaredField("mBundleLoader");
            bundleLoaderField.setAccessible(true);
            bundleLoaderField.set(instanceManager, latestJSBundleLoader);
        } catch (Exception e) {
            throw new IllegalAccessException("Could not setJSBundle");
        }
    }
}
