/*
 * Offers JavaScript three location services: a map picker run in GMapActivity, a one-shot
 * current-location lookup through MapUtil, and a check that Google Play services are available.
 * locate keeps its promise in a field and starts GMapActivity for a result. Because the module
 * registers itself as an activity listener when it is built, onActivityResult can settle that
 * stored promise from the returned intent. getLocation and checkGoogleService settle their own
 * promises directly.
 */
package cn.raltalin.light.gmap;

import android.app.Activity;
import android.content.Intent;

import cn.raltalin.light.media.AMapException;
import com.tallevik.gmap.MapUtil;
import com.tallevik.logger.Logger;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.tallevik.util.Constant;

public class GMap extends ReactContextBaseJavaModule implements ActivityEventListener {

  /**
   * Holds the promise of the latest locate call until onActivityResult settles it; each locate
   * call replaces it.
   */
  private Promise promise;

  private static final String TAG = "gmap";

  private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";
  private static final String E_SERVICE_NOT_INSTALL = "E_SERVICE_NOT_INSTALL";
  private static final String E_LOCATION_FAILED = "E_LOCATION_FAILED";

  private final ReactApplicationContext context;

  public GMap(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
    // Registering here lets onActivityResult receive the picker's result for as long as the module
    // lives.
    reactContext.addActivityEventListener(this);
  }

  @Override
  public void onNewIntent(Intent intent) {
  }

  @Override
  public String getName() {
    return "GMap";
  }

  @ReactMethod
  public void locate(ReadableMap options, Promise promise) {
    Logger.d(TAG, "start locate");

    var activity = getCurrentActivity();
    if (activity == null) {
      Logger.e(TAG, "Activity doesn't exist");
      promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
      return;
    }
    Logger.d(TAG, "locate" + options);

    this.promise = promise;

    // If building or launching the intent throws, the promise is rejected with SYSTEM_ERROR and
    // the exception's message.
    try {
      Intent intent = new Intent(activity, GMapActivity.class);
      new MapUtil().toIntent(options, intent);
      activity.startActivityForResult(intent, Constant.GMAP_REQUEST_REQ);
    } catch (Exception e) {
      Logger.e(TAG, e);
      promise.reject("SYSTEM_ERROR", e.getMessage(), e);
    }
  }

  @ReactMethod
  public void getLocation(Promise promise) {
    Logger.d(TAG, "get location");
    // The success lambda resolves with MapUtil's location value, and the failure lambda rejects
    // with E_LOCATION_FAILED and the error's message.
    new MapUtil().getCurrentLocation(context, (location) -> {
      Logger.d(TAG, "get current location success");
      promise.resolve(location);
      return null;
    }, (e) -> {
      Logger.d(TAG, "get current location failed" + e.getMessage());
      promise.reject(E_LOCATION_FAILED, e.getMessage(), e);
      return null;
    });
  }

  @ReactMethod
  public void checkGoogleService(Promise promise) {
    var availability = GoogleApiAvailability.getInstance();
    var status = availability.isGooglePlayServicesAvailable(context);
    // Any status other than SUCCESS, such as a missing or outdated Play services install, rejects
    // with E_SERVICE_NOT_INSTALL as both code and message.
    if (status == ConnectionResult.SUCCESS) {
      Logger.d(TAG, "check google service " + status);
      promise.resolve(true);
    } else {
      Logger.e(TAG, E_SERVICE_NOT_INSTALL);
      promise.reject(E_SERVICE_NOT_INSTALL, E_SERVICE_NOT_INSTALL);
    }
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    Logger.d(TAG, "on activity result" + requestCode + " " + resultCode);
    // Results for other request codes are ignored here.
    if (requestCode == Constant.GMAP_REQUEST_REQ) {
      WritableMap address = Arguments.createMap();
      if (resultCode == Activity.RESULT_OK) {
        new MapUtil().toAddressMap(data, address);
        Logger.d(TAG, "onLocation", address);
        promise.resolve(address);
      } else if (data != null && data.hasExtra("exception")) {
        Logger.d(TAG, "has exception");
        var e = (AMapException) data.getSerializableExtra("exception");
        if (e != null) {
          Logger.e(TAG, e);
          promise.reject(e.getRnCode(), e.getMessage(), e);
        }
      } else {
        // cancelled
        Logger.d(TAG, "Location was cancelled");
        // A cancel, or any non-OK result without an exception extra, resolves with the empty map,
        // so JavaScript gets an empty address and not an error.
        promise.resolve(address);
      }
    }
  }
}
