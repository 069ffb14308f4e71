/*
 * Shows the device's position on an AMap 2D map inside a React Native view, measures the distance
 * to a store, and launches a photo capture. The map calls activate once location is enabled, and
 * the location client then delivers fixes to onLocationChanged. That method moves the camera and
 * then resolves the store position in one of two ways: it parses storeGPS directly, or it geocodes
 * storeAddress asynchronously into onGeocodeSearched. Both paths end in computedDistance. Errors,
 * addresses, distance warnings and navigation requests all leave the view as events named
 * "map-message-params", each typed by its "type" key. The capture button stores photoPath and
 * starts an activity for result, and AMapViewManager.onActivityResult later reads photoPath,
 * locationText, curLatLng and distance from this view.
 */
package cn.raltalin.light.amap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.raltalin.light.media.CameraActivity;
import cn.raltalin.light.util.FileUtil;
import com.tallevik.util.Constant;
import com.tallevik.util.I18n;
import cn.raltalin.light.util.event.EventSender;
import com.tallevik.logger.Logger;
import com.tallevik.R;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.HashMap;
import java.util.Objects;

public class AMapView extends FrameLayout
        implements GeocodeSearch.OnGeocodeSearchListener, LocationSource, AMapLocationListener {
    /*地图相关*/
    private static final String TAG = "AMapView";
    /**
     * ARGB colours for the outline and fill of the accuracy circle drawn by addCircle.
     */
    private static final int STROKE_COLOR = 0xB40391FF;
    private static final int FILL_COLOR = 0x0B0000B4;
    private MapView mapView;
    private com.amap.api.maps2d.AMap aMap;
    private AMapLocationClient locationClient;
    private OnLocationChangedListener locationChangedListener;
    private Circle circle;
    private Marker locMarker;
    /**
     * Replaced on every successful fix and null until the first one; onGeocodeSearched and
     * AMapViewManager.onActivityResult read it as the user's position.
     */
    LatLng curLatLng;
    private GeocodeSearch geocoderSearch;
    String locationText;
    /**
     * The last computed straight-line distance to the store, which is sent with the photo result;
     * preDistance holds the distance last reported, so unchanged values are not sent again.
     */
    float distance;
    float preDistance;
    Button btn;

    /*参数配置*/
    String storeAddress;
    String storeGPS;
    String storeName;
    String cameraType;
    int checkDistance;
    private final I18n i18n = I18n.share();
    /**
     * Keeps the over-distance warning to once per store; each store setter clears it when it takes
     * a new value.
     */
    private boolean isToastCheckDistance;
    /**
     * If init throws, the failure is sent as an "error" event and the view is left partly built.
     * An AMapException reports its numeric error code, and any other exception reports the string
     * code "SYSTEM_ERROR".
     */
    public AMapView(@NonNull Context context) {
        super(context);
        try {
            init(context);
        } catch (Exception e) {
            Logger.e(TAG, e);
            if(e instanceof  AMapException) {
                WritableMap params = Arguments.createMap();
                params.putString("type", "error");
                params.putInt("code", ((AMapException)e).getErrorCode());
                params.putString("message", e.getMessage());
                EventSender.emit(this.getContext(), "map-message-params", params);
            }else {
                WritableMap params = Arguments.createMap();
                params.putString("type", "error");
                params.putString("code", "SYSTEM_ERROR");
                params.putString("message", e.getMessage());
                EventSender.emit(this.getContext(), "map-message-params", params);
            }
        }
    }

    /**
     * Same setup and error reporting as the single-argument constructor, for inflation from XML
     * attributes.
     */
    public AMapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        try {
            init(context);
        } catch (Exception e) {
            Logger.e(TAG, e);
            if(e instanceof  AMapException) {
                WritableMap params = Arguments.createMap();
                params.putString("type", "error");
                params.putInt("code", ((AMapException)e).getErrorCode());
                params.putString("message", e.getMessage());
                EventSender.emit(this.getContext(), "map-message-params", params);
            }else {
                WritableMap params = Arguments.createMap();
                params.putString("type", "error");
                params.putString("code", "SYSTEM_ERROR");
                params.putString("message", e.getMessage());
                EventSender.emit(this.getContext(), "map-message-params", params);
            }
        }

    }


    public void setStoreAddress(String storeAddress) {
        // A new value is taken only when it differs from the current one and a location client
        // exists. Taking it clears the warning flag and restarts location, so the next fix
        // recomputes the distance against the new store.
        if(!Objects.equals(storeAddress, this.storeAddress) && locationClient != null) {
            this.storeAddress = storeAddress;
            isToastCheckDistance = false;
            locationClient.startLocation();
        }
    }

    public void setCameraType(String cameraType) {
        this.cameraType = cameraType;
    }

    public void setStoreGPS(String storeGPS) {
        if(!Objects.equals(storeGPS, this.storeGPS) && locationClient != null) {
            this.storeGPS = storeGPS;
            isToastCheckDistance = false;
            locationClient.startLocation();
        }
    }

    /**
     * A value of zero or less turns off the over-distance warning in computedDistance.
     */
    public void setCheckDistance(int checkDistance) {this.checkDistance = checkDistance;}

    public void setStoreName(String storeName) {
        if(!Objects.equals(storeName, this.storeName) && locationClient != null) {
            this.storeName = storeName;
            isToastCheckDistance = false;
            locationClient.startLocation();
        }
    }

    /**
     * Set on each capture press and read back by AMapViewManager.onActivityResult once the camera
     * returns.
     */
    String photoPath;
    private void init(Context context) throws AMapException {
        // Privacy consent is reported to the AMap location SDK before anything else; activate
        // repeats it before it creates its own client.
        AMapLocationClient.updatePrivacyShow(context,true,true);
        AMapLocationClient.updatePrivacyAgree(context,true);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_amap, this, true);
        mapView = findViewById(R.id.mapView);
        btn = findViewById(R.id.btnView);
        ImageButton xbtn = findViewById(R.id.xbtnView);
        btn.setText(i18n.t("finish_check"));
        // The MapView lifecycle needs onCreate before getMap is used in initMap; null is passed
        // because there is no saved state.
        mapView.onCreate(null);
        initMap();
        // The button is disabled until the capture result re-enables it. Location is stopped, so
        // the position and distance sent with the photo come from the last fix before the press.
        btn.setOnClickListener((view) -> {
            btn.setEnabled(false);
            // Removes the file left by a previous capture if that capture wrote nothing, before a
            // new path replaces photoPath.
            FileUtil.removeEmptyFile(photoPath);
            locationClient.stopLocation();
            photoPath = FileUtil.generateImageFile(getContext()).getAbsolutePath();
            Intent intent;
            // Any cameraType other than "custom", including null, uses the in-app CameraActivity
            // with a plain file path. "custom" uses the system camera, which writes to a content
            // Uri made from the same path.
            if(!"custom".equals(cameraType)) {
                 intent = new Intent(getContext(), CameraActivity.class);
                intent.putExtra("filePath", photoPath);
            } else {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.uriFromFile(getContext(),photoPath));
            }
            // If the context is not a ThemedReactContext, no activity starts and the button also
            // stays disabled.
            if(getContext() instanceof ThemedReactContext)
            {
                ThemedReactContext  themedReactContext = (ThemedReactContext)getContext();
                Activity activity  = themedReactContext.getCurrentActivity();
                if(activity != null)
                {
                    // Without a current Activity nothing starts, and the button stays disabled.
                    activity.startActivityForResult(intent,Constant.AMAP_REQUEST_CAPTURE_IMAGE);
                }
            }
        });
        // The close button only asks the JavaScript side to go back; it does not stop location or
        // release the map.
        xbtn.setOnClickListener((view) -> {
            WritableMap params = Arguments.createMap();
            params.putString("type", "goBack");
            EventSender.emit(this.getContext(), "map-message-params", params);
        });
    }

    /**
     * Registering this view as the LocationSource and then enabling my-location makes the map call
     * activate, which starts the location client.
     */
    private void initMap() throws AMapException {
        geocoderSearch = new GeocodeSearch(this.getContext());
        geocoderSearch.setOnGeocodeSearchListener(this);
        aMap = mapView.getMap();
        MyLocationStyle myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW);
        myLocationStyle.interval(2000); //设置连续定位模式下的定位间隔，只在连续定位模式下生效，单次定位模式下不会生效。单位为毫秒。
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setLocationSource(this);// 设置定位监听
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        UiSettings settings = aMap.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setScaleControlsEnabled(true);
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        // The client is built only once. Later activate calls just swap the listener, and
        // deactivate is what clears the client so that a new one can be built.
        locationChangedListener = listener;
        if (locationClient == null) {
            try {
                AMapLocationClient.updatePrivacyShow(getContext(),true,true);
                AMapLocationClient.updatePrivacyAgree(getContext(),true);
                locationClient = new AMapLocationClient(getContext());
            } catch (Exception e) {
                Logger.e(TAG, e);
                WritableMap params = Arguments.createMap();
                params.putString("type", "error");
                params.putInt("code", -1);
                params.putString("message", e.getMessage());
                EventSender.emit(this.getContext(), "map-message-params", params);
                // When creation fails, locationClient stays null, so no fixes arrive and the store
                // setters ignore new values.
                return;
            }
            locationClient.setLocationListener(this);
            // 设置定位参数
            AMapLocationClientOption locationOption = new AMapLocationClientOption();
            // 设置定位模式为高精度模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置是否需要显示地址信息
            locationOption.setNeedAddress(true);
            // 设置定位参数
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation(); // 启动定位
        }
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // Clearing the listener makes onLocationChanged ignore any fix that arrives after
        // deactivation.
        locationChangedListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
        }
    }

    /**
     * Releases the location client and the map, once React Native drops the view.
     */
    void destroy() {
        // Stops and frees the location client before destroying the map it feeds.
        deactivate();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    /**
     * 定位成功后更新移动地图的位置
     * @param amapLocation 定位结果
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Fixes are ignored while there is no listener, that is, before activate or after
        // deactivate.
        if (locationChangedListener != null && amapLocation != null) {
            if (amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                // 定位成功回调信息，设置相关消息
                curLatLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                locationChangedListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                // addMarker and addCircle draw only on the first fix. Later fixes move the camera
                // but leave the marker and circle at the first position and accuracy radius.
                addMarker(curLatLng);
                addCircle(curLatLng, amapLocation.getAccuracy());
                // Zooms to level 17 around the fix with a 1000 ms animation.
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(curLatLng, 17), 1000, null);
                locationText = amapLocation.getAddress();
                if (!TextUtils.isEmpty(storeGPS)) {
                    // storeGPS 格式为 "经度,纬度"
                    String[] gps = storeGPS.split(",");
                    // For example, "121.47,31.23" gives latitude 31.23 and longitude 121.47. A
                    // value without a comma or with non-numeric parts throws here, and this method
                    // does not catch it.
                    LatLng storeLatLng = new LatLng(Double.parseDouble(gps[1]), Double.parseDouble(gps[0]));
                    computedDistance(storeLatLng, curLatLng);
                    btn.setEnabled(true);
                    // A GPS value takes priority, so the address geocode and the plain address
                    // event are both skipped.
                    return;
                }
                if (!TextUtils.isEmpty(storeAddress)) {
                    // name表示地址，第二个参数表示查询城市，中文或者中文全拼，citycode、adcode，
                    GeocodeQuery query = new GeocodeQuery(storeAddress, null);
                    // The answer arrives later in onGeocodeSearched. Every fix sends a new query
                    // until location is stopped.
                    geocoderSearch.getFromLocationNameAsyn(query);// 设置异步地理编码请求
                }
                // The button is enabled without waiting for the geocode, so a capture can happen
                // before any distance has been computed.
                btn.setEnabled(true);
                Logger.d(TAG, "onLocationChanged" + amapLocation.toStr());
                // Reached only when storeGPS is empty; with no store address either, the raw
                // address of the fix is sent.
                if(TextUtils.isEmpty(storeAddress)) {
                    WritableMap params = Arguments.createMap();
                    params.putString("type", "address");
                    params.putString("address", locationText);
                    EventSender.emit(this.getContext(), "map-message-params", params);
                }
            } else {
                // A failed fix is reported with the SDK's error code and text and leaves the map,
                // marker and button unchanged.
                Logger.e(TAG, amapLocation.getErrorInfo());
                WritableMap params = Arguments.createMap();
                params.putString("type", "error");
                params.putInt("code", amapLocation.getErrorCode());
                params.putString("message", amapLocation.getErrorInfo());
                EventSender.emit(this.getContext(), "map-message-params", params);
            }
        }
    }

    /**
     *  根据地址返回经纬度
     */
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
        // Only the first geocode match is used. The distance is measured from the latest fix held
        // in curLatLng.
        if (result != null && !result.getGeocodeAddressList().isEmpty()) {
            GeocodeAddress address = result.getGeocodeAddressList().get(0);
            LatLng storeLatLng = new LatLng(address.getLatLonPoint().getLatitude(), address.getLatLonPoint().getLongitude());
            computedDistance(storeLatLng, curLatLng);
        } else {
            WritableMap params = Arguments.createMap();
            params.putString("type", "error");
            params.putInt("code", -1);
            params.putString("message", "距离获取失败");
            EventSender.emit(this.getContext(), "map-message-params", params);
        }
    }

    /**
     *  根据经纬度返回地址
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
    }


    /**
     * 将当前位置在地图上显示蓝点
     * @param latlng 当前坐标
     */
    private void addMarker(LatLng latlng) {
        // The marker is created once and is never moved afterwards.
        if (locMarker != null) {
            return;
        }
        MarkerOptions markerOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gps_point)))
                .anchor(0.5f, 0.5f)
                .position(latlng);
        locMarker = aMap.addMarker(markerOptions);
    }

    /**
     * 显示定位圆
     * @param latlng 中心坐标
     * @param radius 半径
     */
    private void addCircle(LatLng latlng, double radius) {
        // Like the marker, the circle keeps the centre and radius of the first fix it was drawn
        // with.
        if (circle != null) {
            return;
        }
        CircleOptions options = new CircleOptions();
        options.strokeWidth(1f);
        options.strokeColor(STROKE_COLOR);
        options.fillColor(FILL_COLOR);
        options.center(latlng);
        options.radius(radius);
        circle = aMap.addCircle(options);
    }

    /**
     * 计算两点之间距离
     * @param storeLatLng 门店坐标
     * @param currentLatLng 当前坐标
     */
    private void computedDistance(LatLng storeLatLng, LatLng currentLatLng) {
        // Both callers pass the latest fix, so curLatLng is set by the time this runs.
        distance = AMapUtils.calculateLineDistance(currentLatLng, storeLatLng);
        // Warns once per store value, and only when a positive limit is exceeded; for example, a
        // limit of 200 and a distance of 250.3 send one "warnDistance" event.
        if(checkDistance > 0 && distance > checkDistance && !isToastCheckDistance) {
            isToastCheckDistance = true;
            WritableMap params = Arguments.createMap();
            params.putString("type", "warnDistance");
            EventSender.emit(this.getContext(), "map-message-params", params);
        }
        // Floats are compared after boxing, so an identical distance from repeated fixes sends no
        // new event. Because preDistance starts at 0, a first distance of exactly 0 is not sent.
        if(!Objects.equals(distance, preDistance)) {
            WritableMap params = Arguments.createMap();
            params.putString("type", "address");
            params.putString("address", i18n.t("distance", new HashMap<String, String>() {
                {
                    put("address", locationText);
                    // Rounds to two decimals; for example, 123.456 gives round(12345.6) = 12346,
                    // and dividing by 100f gives 123.46.
                    put("distance", String.valueOf(Math.round(distance * 100) / 100f));
                }
            }));
            EventSender.emit(this.getContext(), "map-message-params", params);
            preDistance = distance;
        }
    }
}
