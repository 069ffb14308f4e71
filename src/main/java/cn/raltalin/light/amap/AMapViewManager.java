/*
 * Registers AMapView with React Native as "AMapView" and maps its JavaScript props onto the view's
 * setters. When a view is dropped, it releases that view's location client and map. It also
 * handles the photo-capture result on behalf of a view, building the final "result" event from the
 * fields that view stored before the camera opened. The most recently created view is kept in a
 * static field, which getLastAMapView returns.
 */
package cn.raltalin.light.amap;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.raltalin.light.util.FileUtil;
import cn.raltalin.light.util.event.EventSender;
import com.tallevik.logger.Logger;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.tallevik.util.Constant;

public class AMapViewManager extends SimpleViewManager<AMapView> {
    private static final String TAG = "AMapViewManager";
    /**
     * Holds only the newest instance and is overwritten on each creation.
     */
    private static AMapView lastAMapView;
    @NonNull
    @Override
    public String getName() {
        return "AMapView";
    }

    @Override
    protected AMapView createViewInstance(@NonNull ThemedReactContext context) {
        lastAMapView = new AMapView(context);
        return lastAMapView;
    }

    @Override
    public void onDropViewInstance(@NonNull AMapView view) {
        super.onDropViewInstance(view);
        // The view is gone for good: its location client and map are released.
        view.destroy();
    }

    public static AMapView getLastAMapView() {
        return lastAMapView;
    }

    /**
     * Ignores every request code other than the view's capture code. A cancelled or failed capture
     * only re-enables the button.
     */
    public static void onActivityResult(int requestCode, int resultCode, @Nullable Intent data, AMapView aMapView) {
        if (requestCode == Constant.AMAP_REQUEST_CAPTURE_IMAGE) {
            Logger.d(TAG, "take photo path: " + aMapView.photoPath + ",requestCode: " + requestCode);
            if (resultCode == Activity.RESULT_OK) {
                // An empty photo file ends here with no event, as a capture that did not succeed.
                if (FileUtil.isEmptyFile(aMapView.photoPath)) {
                    // An empty file is treated as a capture that wrote nothing, so the button is
                    // re-enabled for another try.
                    aMapView.btn.setEnabled(true);
                    return;
                }
                WritableMap params = Arguments.createMap();
                params.putString("type", "result");
                params.putString("path", aMapView.photoPath);
                params.putString("address", aMapView.locationText);
                params.putDouble("latitude", aMapView.curLatLng.latitude);
                params.putDouble("longitude", aMapView.curLatLng.longitude);
                // When no store was resolved, this is 0 or the last value computed for an earlier
                // store.
                params.putDouble("distance", aMapView.distance);
                EventSender.emit(aMapView.getContext(), "map-message-params", params);
            } else {
                aMapView.btn.setEnabled(true);
            }
        }
    }

    @ReactProp(name = "storeAddress")
    public void setStoreAddress(AMapView aMapView, String address) {
        aMapView.setStoreAddress(address);
    }


    @ReactProp(name = "storeGPS")
    public void setStoreGPS(AMapView aMapView, String gps) {
        aMapView.setStoreGPS(gps);
    }

    @ReactProp(name = "storeName")
    public void setStoreName(AMapView aMapView, String name) {
        aMapView.setStoreName(name);
    }
    @ReactProp(name = "cameraType")
    public void setCameraType(AMapView aMapView, String cameraType) {
        aMapView.setCameraType(cameraType);
    }
    @ReactProp(name = "checkDistance")
    public void setCheckDistance(AMapView aMapView, String checkDistance) {
        // The prop arrives as a string. Null or non-numeric text leaves 0, which turns off the
        // warning, while for example "200" sets a 200 limit.
        int distance = 0;
        if(checkDistance!=null) {
            try{
                distance =Integer.parseInt(checkDistance);
            }catch(NumberFormatException e){
            }
        } 
        aMapView.setCheckDistance(distance);
    }
}
