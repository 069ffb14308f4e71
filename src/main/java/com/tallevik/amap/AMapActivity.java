/*
 * Shows the device's live position on a map, measures the straight-line distance to a store named
 * in the launching intent, and lets the user take a photo whose path is returned as the result.
 * Fixes from AMapLocationClient arrive in onLocationChanged. It draws the position and either
 * computes the distance at once from storeGPS, or geocodes storeAddress and computes it in
 * onGeocodeSearched. Address, coordinates and distance are written onto the launching intent
 * itself, which onActivityResult passes to setResult when the camera returns. Location or
 * geocoding errors end the screen with RESULT_CANCELED and an exception extra; the close button
 * ends it with no result set.
 */
package com.tallevik.amap;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.tallevik.R;
import com.tallevik.logger.Logger;
import com.tallevik.util.Constant;
import com.tallevik.util.FileUtil;
import com.tallevik.util.I18n;

import java.util.HashMap;

public class AMapActivity extends AppCompatActivity implements GeocodeSearch.OnGeocodeSearchListener, LocationSource, com.amap.api.location.AMapLocationListener {

        private final static String TAG = "amap";
        private final static I18n i18n = I18n.share();
        private String photoPath; // 打开相机拍摄的照片文件物理地址
        private MapView mapView;
        private Button btn;
        private TextView text;
        private GeocodeSearch geocoderSearch;
        private String storeAddress;
        /**
         * Text in "longitude,latitude" order: "120.15,30.28" gives latitude 30.28 and longitude
         * 120.15. It takes precedence over storeAddress.
         */
        private String storeGPS;
        private String storeName;
        private String locationText;
        private AMap aMap;
        private Circle circle;
        private Marker locMarker;
        /**
         * Semi-opaque blue outline and a nearly transparent fill for the accuracy circle.
         */
        private final static int STROKE_COLOR = Color.argb(180, 3, 145, 255);
        private final static int FILL_COLOR = Color.argb(11, 0, 0, 180);
        private AMapLocationClient locationClient;
        private OnLocationChangedListener listener;
        /**
         * Latest successful fix; null until the first one, and still read by computedDistance when
         * the geocoding answer comes back.
         */
        private LatLng curLatLng;
        /**
         * Set after the first out-of-range dialog, so the dialog appears at most once per activity
         * instance.
         */
        private boolean isToastCheckDistance;
        /**
         * Allowed distance in meters; 0, the value when the extra is missing, turns the range
         * check off.
         */
        private int checkDistance;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amap);
        // A screen the system recreated while the camera was open gets the photo's path back.
        photoPath = savedInstanceState == null ? null : savedInstanceState.getString("photoPath");
        setupMap(savedInstanceState);
    }

    private void setupMap(Bundle savedInstanceState) {
            mapView = findViewById(R.id.map);
            text = findViewById(R.id.txt);
            btn = findViewById(R.id.btn);
            btn.setText(i18n.t("finish_check"));
            text.setText(i18n.t("positioning"));
            ImageButton xbtn = findViewById(R.id.xbtn);
            // The MapView needs the activity's lifecycle forwarded to it; onResume, onPause,
            // onSaveInstanceState and onDestroy below pass on the rest.
            mapView.onCreate(savedInstanceState);
            geocoderSearch = new GeocodeSearch(this);
            geocoderSearch.setOnGeocodeSearchListener(this);
            // aMap starts null in each new instance and setupMap runs only from onCreate, so this
            // block runs once per instance.
            if (aMap == null) {
                Logger.d(TAG, "init map");

                aMap = mapView.getMap();
                MyLocationStyle myLocationStyle = new MyLocationStyle();
                myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW);
                myLocationStyle.interval(2000);//定位间隔2s
                aMap.setMyLocationStyle(myLocationStyle);
                // With this activity as LocationSource, enabling my-location makes the map call
                // activate, which starts the location client.
                aMap.setLocationSource(this);
                aMap.setMyLocationEnabled(true);
                UiSettings uiSettings = aMap.getUiSettings();
                uiSettings.setZoomControlsEnabled(false);
                uiSettings.setScaleControlsEnabled(true);
            }

            Intent intent = getIntent();
            storeAddress = intent.getStringExtra("storeAddress");
            storeGPS = intent.getStringExtra("storeGPS");
            // The extra is a string, so "200" gives 200 m; Integer.parseInt throws on text that is
            // not an integer.
            checkDistance = intent.hasExtra("checkDistance") ? Integer.parseInt(intent.getStringExtra("checkDistance")) : 0;
            storeName = intent.getStringExtra("storeName");
            btn.setOnClickListener(view -> {
                // Blocks a second camera launch; the button is enabled again if the camera returns
                // without RESULT_OK.
                btn.setEnabled(false);
                // 删除上次拍照留下的空文件
                FileUtil.removeEmptyFile(photoPath);
                // Fixes stop while the camera is open, so the extras already on the intent keep
                // the values from before the tap.
                locationClient.stopLocation();
                photoPath = FileUtil.generateImageFile(AMapActivity.this).getAbsolutePath();
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the image to this URI; the returned data intent is not read,
                // and the file at photoPath is the result.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.uriFromFile(AMapActivity.this, photoPath));
                startActivityForResult(takePictureIntent, Constant.AMAP_REQUEST_CAPTURE_IMAGE);
            });
        xbtn.setOnClickListener(view -> {
            this.finish();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == Constant.AMAP_REQUEST_CAPTURE_IMAGE){
            Logger.d(TAG,"take photo path: " + photoPath + ",requestCode: " + requestCode);
            if (resultCode == RESULT_OK) {
                Intent intent = getIntent();
                // A RESULT_OK camera that left photoPath empty still counts as cancelled. Either
                // way the launching intent with its location extras is returned.
                if(!FileUtil.isEmptyFile(photoPath)){
                    intent.putExtra("path",photoPath);
                    setResult(RESULT_OK, intent);
                }else{
                    setResult(RESULT_CANCELED, intent);
                }
                finish();
            } else {
                // No photo was taken, so the button and location updates resume for another try.
                // The empty file is removed on the next tap or in onDestroy.
                btn.setEnabled(true);
                locationClient.startLocation();
            }
        }
    }
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // listener is null once deactivate has run, so late fixes are ignored; it serves only as
        // this gate.
        if(listener != null && amapLocation != null){
            if(amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS){
                curLatLng = new LatLng(amapLocation.getLatitude(),amapLocation.getLongitude());
                // addMarker and addCircle draw only once, so the marker and the accuracy radius
                // stay where the first fix put them while the view keeps following.
                addMarker(curLatLng);
                addCircle(curLatLng, amapLocation.getAccuracy());
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(curLatLng, 17), 1000, null);
                locationText = amapLocation.getAddress();
                // storeGPS wins over storeAddress. With only storeAddress, a geocode request is
                // sent on every successful fix.
                if(!TextUtils.isEmpty(storeGPS)){
                    double latitude = Double.parseDouble(storeGPS.split(",")[1]);
                    double longitude = Double.parseDouble(storeGPS.split(",")[0]);
                    computedDistance(new LatLng(latitude, longitude),curLatLng);
                }else if(!TextUtils.isEmpty(storeAddress)){
                    // 地理编码查询条件：地理名称、查询城市
                    GeocodeQuery geocodeQuery = new GeocodeQuery(storeAddress, null);
                    // 异步查询
                    geocoderSearch.getFromLocationNameAsyn(geocodeQuery);
                }
                btn.setEnabled(true);
                Logger.i("AmapLocation",amapLocation.toStr());

                // With no store, the raw fix is what gets returned to the caller.
                if(TextUtils.isEmpty(storeGPS) && TextUtils.isEmpty(storeAddress)){
                    text.setText(locationText);
                    Intent intent = getIntent();
                    intent.putExtra("address",amapLocation.getAddress());
                    intent.putExtra("latitude",amapLocation.getLatitude());
                    intent.putExtra("longitude",amapLocation.getLongitude());
                }

                Logger.d(TAG,"onLocationChanged" + amapLocation.toStr());
            }else{
                // A fresh Intent rather than getIntent(), so a failed fix returns only the
                // exception and none of the extras stored earlier.
                Intent intent =  new Intent();
                AMapException exception = new AMapException(amapLocation.getErrorCode(),amapLocation.getErrorInfo());
                intent.putExtra("exception",exception);

                setResult(RESULT_CANCELED, intent);
                Logger.e(TAG,exception);
                this.finish();
            }
        }
    }

    /**
     * Required by the listener interface; only forward geocoding, from address to coordinates, is
     * requested here.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {

    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
        // Only the first geocoding match is used; a null or empty list ends the screen as
        // cancelled with code -1.
        if(geocodeResult != null && geocodeResult.getGeocodeAddressList() != null && geocodeResult.getGeocodeAddressList().size() > 0){
            GeocodeAddress geocodeAddress = geocodeResult.getGeocodeAddressList().get(0);
            computedDistance(new LatLng(geocodeAddress.getLatLonPoint().getLatitude(), geocodeAddress.getLatLonPoint().getLongitude()),curLatLng);
        }else {
            Intent intent =  new Intent();
            AMapException exception = new AMapException(-1,"距离获取失败");
            intent.putExtra("exception",exception);
            setResult(RESULT_CANCELED, intent);
            Logger.e(TAG,exception);
            this.finish();
        }
    }

    /**
     * Straight-line distance in meters between the fix and the store. Example: with checkDistance
     * 200, a distance of 350.678 shows the warning once, and the label shows Math.round(35067.8) /
     * 100f = 350.68.
     */
    private void computedDistance(LatLng storeLatLng, LatLng currentLatLng){
        float distance = AMapUtils.calculateLineDistance(currentLatLng, storeLatLng);
        Intent intent = getIntent();
        intent.putExtra("distance",distance);
        // |---------------------------电子围栏验证---------------------------|
        if(checkDistance > 0 && distance > checkDistance && !isToastCheckDistance){
            // 超出范围时弹出一次提示
            isToastCheckDistance = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(AMapActivity.this);
            builder.setTitle(i18n.t("warn")).setMessage(i18n.t("distance_outofrange", new HashMap<String, String>() {{
                put("store", storeName);
                put("range", String.valueOf(checkDistance));
            }})).setPositiveButton(i18n.t("ok"), (dialog, which) -> {

            }).show();
            Logger.d(TAG, "onDistanceOut ,distance: " + distance + " ,checkDistance:" + checkDistance);
        }
        // Rounding to two decimals is only for display; the distance extra keeps the full float.
        text.setText(i18n.t("distance", new HashMap<String, String>() {{
            put("address", locationText);
            put("distance", String.valueOf(Math.round(distance*100)/100f));
        }}));
        Logger.i("AmapGeocode","获取距离成功");

        // Overwritten on each call, so the result carries the values from the last fix before the
        // camera opened.
        intent.putExtra("address",locationText);
        intent.putExtra("latitude",curLatLng.latitude);
        intent.putExtra("longitude",curLatLng.longitude);
        intent.putExtra("distance",distance);
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        listener = onLocationChangedListener;
        if (locationClient == null) {
            //初始化定位
            try {
                locationClient = new AMapLocationClient(this);
            } catch (Exception e) {
                // The SDK refuses to start (before the user's privacy consent): the screen ends with the error.
                Intent intent = new Intent();
                intent.putExtra("exception", new AMapException(-1, e.getMessage()));
                setResult(RESULT_CANCELED, intent);
                finish();
                return;
            }
             //设置定位回调监听
            locationClient.setLocationListener(this);
            //初始化AMapLocationClientOption对象
            AMapLocationClientOption locationOption = new AMapLocationClientOption();
            //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            locationClient.setLocationOption(locationOption);
            //启动定位
            locationClient.startLocation();
        }
    }

    /**
     * Draws the position icon only if none exists yet; anchor 0.5,0.5 puts the icon's centre on
     * the coordinate.
     */
    private void addMarker(LatLng latlng) {
        if (locMarker != null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.gps_point);
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
        MarkerOptions options = new MarkerOptions();
        options.icon(descriptor);
        options.anchor(0.5f,0.5f);
        options.position(latlng);
        locMarker = aMap.addMarker(options);
    }

    /**
     * radius is the fix's accuracy in meters; the circle is drawn only if none exists yet.
     */
    private void addCircle(LatLng latlng, double radius) {
        if (circle != null) {
            return;
        }
        CircleOptions options = new CircleOptions();
        options.strokeWidth(1f);
        options.fillColor(FILL_COLOR);
        options.strokeColor(STROKE_COLOR);
        options.center(latlng);
        options.radius(radius);
        circle = aMap.addCircle(options);
    }

    @Override
    public void deactivate() {
        listener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same cleanup the button does before each new photo, so an empty file left by a cancelled
        // camera does not remain.
        FileUtil.removeEmptyFile(photoPath);
        if(mapView != null){
            mapView.onDestroy();
        }
        if(null != locationClient){
            locationClient.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mapView != null){
            mapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mapView != null){
            mapView.onPause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated screen, which can happen while the camera app is in front, still
        // finds the photo in onActivityResult.
        outState.putString("photoPath", photoPath);
        if(mapView != null){
            mapView.onSaveInstanceState(outState);
        }
    }


}
