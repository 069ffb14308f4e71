/*
 * Registers GMapView with React Native as "GMapView", forwards JavaScript props to its setters,
 * and turns the camera result into a "result" event. The most recently created view is kept
 * statically so the hosting activity can route its activity result back to it, since GMapView
 * starts the camera through the current activity.
 */
package cn.raltalin.light.gmap;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import cn.raltalin.light.util.FileUtil;
import cn.raltalin.light.util.event.EventSender;
import com.tallevik.logger.Logger;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.tallevik.util.Constant;

public class GMapViewManager extends SimpleViewManager<GMapView> {

    private static final String TAG = "GMapViewManager";
    /**
     * Holds only the latest instance; each new view replaces it.
     */
    private static GMapView lastGMapView;

    @NonNull
    @Override
    public String getName() {
        return "GMapView";
    }

    @NonNull
    @Override
    protected GMapView createViewInstance(@NonNull ThemedReactContext reactContext) {
        lastGMapView = new GMapView(reactContext);
        return lastGMapView;
    }

    public static GMapView getLastGMapView() {
        return lastGMapView;
    }

    /**
     * The caller passes the target view, such as getLastGMapView(); other request codes are
     * ignored.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, GMapView gMapView) {

        if(requestCode == Constant.GMAP_REQUEST_CAPTURE_IMAGE){
            Logger.d(TAG, "take photo path: " + gMapView.photoPath + ",requestCode: "+requestCode);

            if (resultCode == Activity.RESULT_OK) {
                // An OK result whose file is empty emits nothing; a non-OK result re-enables the
                // capture button instead.
                if(!FileUtil.isEmptyFile(gMapView.photoPath)){
                    WritableMap event = Arguments.createMap();
                    event.putString("type", "result");
                    event.putString("path", gMapView.photoPath);
                    event.putString("address", gMapView.currentAddress);
                    event.putDouble("latitude", gMapView.currentLatitude);
                    event.putDouble("longitude", gMapView.currentLongitude);
                    // Distance is sent as 0 when it was never computed, such as when checkDistance
                    // ≤ 0 or there is no store point; otherwise the whole-meter text is parsed
                    // back to a number.
                    event.putDouble("distance", gMapView.distance == null ? 0 : Integer.parseInt(gMapView.distance));
                    EventSender.emit(gMapView.getContext(), "map-message-params", event);
                }

            } else {
                gMapView.finishBtn.setEnabled(true);
            }
        }
    }

    @ReactProp(name = "storeAddress")
    public void setStoreAddress(GMapView view, String storeAddress) {
        view.setStoreAddress(storeAddress);
    }

    @ReactProp(name = "storeGPS")
    public void setStoreGPS(GMapView view, String storeGPS) {
        view.setStoreGPS(storeGPS);
    }

    @ReactProp(name = "storeName")
    public void setStoreName(GMapView view, String storeName) {
        view.setStoreName(storeName);
    }

    @ReactProp(name = "cameraType")
    public void setCameraType(GMapView view, String cameraType) {
        view.setCameraType(cameraType);
    }

    /**
     * The prop arrives as text; null or unparsable input becomes 0, which turns the distance check
     * off. For example, "500" becomes 500 and "abc" becomes 0.
     */
    @ReactProp(name = "checkDistance")
    public void setCheckDistance(GMapView view, String checkDistance) {
        int distance = 0;
        if(checkDistance != null)
            try {
                distance = Integer.parseInt(checkDistance);
            } catch (NumberFormatException ignored) {}
        view.setCheckDistance(distance);
    }
}
