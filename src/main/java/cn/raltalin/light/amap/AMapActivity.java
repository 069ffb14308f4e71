/*
 * Shows the user's position on a map, optionally measures the straight-line distance to a store,
 * then hands off to a camera and returns the results to the caller. The map's location layer
 * drives the flow: enabling it calls activate, which starts a location client whose fixes arrive
 * in onLocationChanged. Each good fix either uses the store's "longitude,latitude" pair directly
 * or geocodes the store address, and onGeocodeSearched then feeds computedDistance. Results are
 * written as extras onto the activity's own launch intent, which is later passed to setResult.
 * Failures end the screen with RESULT_CANCELED and an "exception" extra.
 */
package cn.raltalin.light.amap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import cn.raltalin.light.media.CameraActivity;
import cn.raltalin.light.util.FileUtil;
import com.tallevik.util.Constant;
import com.tallevik.util.I18n;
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
import com.amap.api.maps2d.model.BitmapDescriptor;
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

import java.io.File;
import java.util.HashMap;

/**
 * Acts as the geocoder's listener, the map's location source and the location client's listener,
 * so all three callback streams land on this one instance and share its fields.
 */
public class AMapActivity extends AppCompatActivity implements com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener, LocationSource, AMapLocationListener {
    private static final String TAG = "amap";
    private MapView mapView;
    private TextView text;
    private Button btn;
    private com.amap.api.maps2d.AMap aMap;//用于加载地图的控制器
    /**
     * Created lazily in activate and destroyed and nulled in deactivate; the finish button and
     * onActivityResult call it directly.
     */
    private com.amap.api.location.AMapLocationClient locationClient = null;
    private com.amap.api.services.geocoder.GeocodeSearch geocoderSearch;

    /**
     * Set by the map in activate and cleared in deactivate; location fixes are ignored while it is
     * null.
     */
    private LocationSource.OnLocationChangedListener listener;
    /**
     * Last successful fix; computedDistance reads it when an asynchronous geocode result comes
     * back.
     */
    private com.amap.api.maps2d.model.LatLng curLatLng; //定位获取的位置
    private String locationText;
    /**
     * Target file for the camera; it survives recreation through onSaveInstanceState and is
     * deleted on exit if it stayed empty.
     */
    private String photoPath;
    /**
     * Allowed distance from the store in metres; 0 when the extra is absent, which turns the
     * warning off.
     */
    private int checkDistance;
    private String cameraType;
    private String storeAddress;
    private String storeGPS;
    private String storeName; //名称，用于离店距离提示

    private com.amap.api.maps2d.model.Marker locMarker;
    private Circle circle;

    /**
     * Limits the out-of-range dialog to one showing per screen, even though every fix recomputes
     * the distance.
     */
    private boolean isToastCheckDistance = false; //离店范围提示
    /**
     * Translucent blue outline and a faint fill for the accuracy circle.
     */
    private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
    private static final int FILL_COLOR = Color.argb(11, 0, 0, 180);

    private static final I18n i18n = I18n.share();
    private Boolean skipTakePhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amap);
        // A screen the system recreated while the camera was open gets the photo's path back.
        photoPath = savedInstanceState == null ? null : savedInstanceState.getString("photoPath");
        // The SDK's privacy flags are set before setupMap builds the GeocodeSearch, whose
        // constructor can throw AMapException.
        try {
            //隐私合规：已展示并同意隐私政策
            AMapLocationClient.updatePrivacyShow(this, true, true);
            AMapLocationClient.updatePrivacyAgree(this, true);

            setupMap(savedInstanceState);
        } catch (AMapException e) {
            Intent intent = new Intent();
            // The SDK exception is wrapped in the app's own type, keeping its error code and
            // message.
            cn.raltalin.light.media.AMapException error = new cn.raltalin.light.media.AMapException(e.getErrorCode(), e.getMessage());
            intent.putExtra("exception", error);
            // The error travels as the "exception" extra.
            setResult(Activity.RESULT_CANCELED, intent);
            Logger.e(TAG, error);
            Logger.e(TAG, e);
            finish();
        }
    }

    /**
     * 设置地图
     */
    private void setupMap(Bundle savedInstanceState) throws AMapException {
        mapView = findViewById(R.id.map);
        text = findViewById(R.id.txt);
        btn = findViewById(R.id.btn);
        btn.setText(i18n.t("finish_check"));
        text.setText(i18n.t("positioning"));
        ImageButton xbtn = findViewById(R.id.xbtn);

        // MapView needs its onCreate, with the saved state, before getMap is used.
        mapView.onCreate(savedInstanceState);
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);

        // Follow mode keeps the camera on the location dot. Registering this class as the location
        // source makes the map call activate once the location layer is enabled.
        if (aMap == null) {
            Logger.d(TAG, "init map");

            aMap = mapView.getMap();
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW);
            myLocationStyle.interval(2000);
            aMap.setMyLocationStyle(myLocationStyle);
            aMap.setLocationSource(this);
            aMap.setMyLocationEnabled(true);


            //控件设置
            UiSettings uiSettings = aMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(false); //缩放控件
            uiSettings.setScaleControlsEnabled(true); //标尺
        }

        //接收参数
        Intent intent = getIntent();
        storeAddress = intent.getStringExtra("storeAddress");
        cameraType = intent.getStringExtra("cameraType"); //拍照方式 custom | 系统相机
        storeGPS = intent.getStringExtra("storeGPS");
        // The extra arrives as a string, so "200" gives 200 metres; a non-numeric value makes
        // parseInt throw.
        checkDistance = intent.hasExtra("checkDistance") ? Integer.parseInt(intent.getStringExtra("checkDistance")) : 0;
        storeName = intent.getStringExtra("storeName");
        skipTakePhoto = intent.getBooleanExtra("skipTakePhoto", false);

        btn.setOnClickListener(v -> {
            // Disabling the button blocks a second tap while the camera starts.
            btn.setEnabled(false);
            // Removes an empty file left by an earlier capture that returned nothing, before a new
            // path replaces it.
            FileUtil.removeEmptyFile(photoPath);
            // Stopping location freezes the extras already written to the launch intent.
            locationClient.stopLocation(); //关闭定位
            if (skipTakePhoto) {
                // The launch intent returns with whatever address, coordinates and distance extras
                // have been written so far.
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                File file = FileUtil.generateImageFile(this);
                photoPath = file.getAbsolutePath();
                Intent takePhotoIntent;
                if ("custom".equals(cameraType))
                    takePhotoIntent = new Intent(this, CameraActivity.class);
                else
                    takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // CameraActivity takes a plain file path. The system camera gets a content Uri
                // from FileUtil as EXTRA_OUTPUT.
                if ("custom".equals(cameraType))
                    takePhotoIntent.putExtra("filePath", photoPath);
                else {
                    Uri fileUri = FileUtil.uriFromFile(this, photoPath);     //传递路径
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);//更改系统默认存储路径
                }
                startActivityForResult(takePhotoIntent, Constant.AMAP_REQUEST_CAPTURE_IMAGE);
            }
        });

        xbtn.setOnClickListener(view -> finish());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constant.AMAP_REQUEST_CAPTURE_IMAGE) {     //拍照
            Logger.d(TAG, "take photo path: " + photoPath + ",requestCode: " + requestCode);
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = getIntent();
                // A camera can report OK without writing anything, so an empty file is returned as
                // cancelled. The launch intent, with its location extras, still goes back.
                if (!FileUtil.isEmptyFile(photoPath)) {
                    intent.putExtra("path", photoPath);
                    setResult(Activity.RESULT_OK, intent);
                } else {
                    setResult(Activity.RESULT_CANCELED, intent);
                }

                finish();
            } else {
                // A cancelled capture re-arms the button and restarts location so the user can try
                // again.
                btn.setEnabled(true);
                locationClient.startLocation(); //开启定位
            }
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Fixes are handled only while the map has activated this source.
        if (listener != null && aMapLocation != null) {
            if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                curLatLng = new com.amap.api.maps2d.model.LatLng(aMapLocation.getLatitude(), aMapLocation .getLongitude());
                // The marker and circle are drawn only at the first fix, because addMarker and
                // addCircle return once they exist. The camera still moves to each fix at zoom 17.
                addMarker(curLatLng);
                addCircle(curLatLng, aMapLocation.getAccuracy());
                aMap.animateCamera(com.amap.api.maps2d.CameraUpdateFactory.newLatLngZoom(curLatLng, 17), 1000, null);
                locationText = aMapLocation.getAddress();

                if (!TextUtils.isEmpty(storeGPS)) {
                    // storeGPS is "longitude,latitude": "116.4,39.9" gives latitude 39.9 and
                    // longitude 116.4.
                    double latitude = Double.parseDouble(storeGPS.split(",")[1]);
                    double longitude = Double.parseDouble(storeGPS.split(",")[0]);
                    computedDistance(new com.amap.api.maps2d.model.LatLng(latitude, longitude), curLatLng);
                } else if (!TextUtils.isEmpty(storeAddress)) {
                    // Each fix starts a new asynchronous query, answered in onGeocodeSearched.
                    com.amap.api.services.geocoder.GeocodeQuery query = new GeocodeQuery(storeAddress, null);
                    geocoderSearch.getFromLocationNameAsyn(query);
                }

                // The button stays disabled until the first good fix.
                btn.setEnabled(true);
                Logger.i("AmapLocation",aMapLocation.toStr());
                // Without a store, the fix's own address is shown and returned. Otherwise
                // computedDistance writes these extras.
                if (TextUtils.isEmpty(storeGPS) && TextUtils.isEmpty(storeAddress)) {
                    text.setText(locationText);

                    Intent intent = getIntent();
                    intent.putExtra("address", aMapLocation.getAddress());
                    intent.putExtra("latitude", aMapLocation.getLatitude());
                    intent.putExtra("longitude", aMapLocation.getLongitude());
                }
                Logger.d(TAG, "onLocationChanged" + aMapLocation.toStr());
            } else {
                // A failed fix ends the screen at once, carrying the SDK's error code and text.
                Intent intent = new Intent();
                cn.raltalin.light.media.AMapException exception = new cn.raltalin.light.media.AMapException(aMapLocation.getErrorCode(), aMapLocation.getErrorInfo());
                intent.putExtra("exception", exception);
                setResult(Activity.RESULT_CANCELED, intent);
                Logger.e(TAG, exception);
                finish();
            }
        }

    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
        // Only the first geocode match is used. A null or empty result ends the screen with error
        // code -1.
        if (result != null && result.getGeocodeAddressList() != null && result.getGeocodeAddressList().size() > 0) {
            //根据地址获取经纬度
            GeocodeAddress address = result.getGeocodeAddressList().get(0);
            LatLng storePoint = new LatLng(address.getLatLonPoint().getLatitude(), address.getLatLonPoint().getLongitude());
            // curLatLng holds the latest fix, which may be newer than the one that started this
            // query.
            computedDistance(storePoint, curLatLng);
        } else {
            Intent intent = new Intent();
            cn.raltalin.light.media.AMapException exception =
                    new cn.raltalin.light.media.AMapException(-1, "距离获取失败");
            intent.putExtra("exception", exception);
            setResult(Activity.RESULT_CANCELED, intent);
            Logger.e(TAG, exception);
            finish();
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
    }

    private void computedDistance(com.amap.api.maps2d.model.LatLng storeLatLng, com.amap.api.maps2d.model.LatLng curLatLng) {
        // Straight-line distance in metres between the two points.
        float distance = AMapUtils.calculateLineDistance(curLatLng, storeLatLng);
        // Rounds to two decimals for display: 123.456 becomes 12345.6, rounds to 12346, and then
        // becomes 123.46. The extras keep the unrounded float.
        String roundedDistance = String.valueOf(Math.round(distance * 100) / 100f);
        Intent intent = getIntent();
        intent.putExtra("distance", distance);
        // Warns only when a limit is set, the store is farther than that limit, and no warning has
        // been shown yet. For example, a distance of 250 against a limit of 200 shows the dialog
        // once.
        if (checkDistance > 0 && distance > checkDistance && !isToastCheckDistance) {
            isToastCheckDistance = true;
            new AlertDialog.Builder(this)
                    .setTitle(i18n.t("warn"))
                    .setMessage(i18n.t("distance_outofrange", new HashMap<String, String>(){{
                        put("store", storeName);
                        put("range", String.valueOf(checkDistance));
                    }}))
                    .setPositiveButton(i18n.t("ok"), (dialog, which) -> {

                    }).show();
            Logger.d(TAG, "onDistanceOut ,distance: " + distance + " ,checkDistance:" + checkDistance);
        }
        text.setText(i18n.t("distance", new HashMap<String, String>(){{
            put("address", locationText);
            put("distance", roundedDistance);
        }}));
        Logger.i("AmapGeocode", "获取距离成功");
        // The same extras as the no-store case, plus distance, so the caller reads one set of keys
        // either way.
        intent.putExtra("address", locationText);
        intent.putExtra("latitude", curLatLng.latitude);
        intent.putExtra("longitude", curLatLng.longitude);
        intent.putExtra("distance", distance);
    }

    @Override
    public void activate(OnLocationChangedListener locationChangedListener) {
        // The map's listener is kept so onLocationChanged knows the source is active.
        listener = locationChangedListener;
        //初始定位
        if (locationClient == null) {
            try {
                //隐私合规：已展示并同意隐私政策
                AMapLocationClient.updatePrivacyShow(this, true, true);
                AMapLocationClient.updatePrivacyAgree(this, true);
                //初始化定位
                locationClient = new AMapLocationClient(this);
            } catch (Exception e) {
                Intent intent = new Intent();
                cn.raltalin.light.media.AMapException error = new cn.raltalin.light.media.AMapException(-1, e.getMessage());
                intent.putExtra("exception", error);
                setResult(Activity.RESULT_CANCELED, intent);
                Logger.e(TAG, error);
                Logger.e(TAG, e);
                finish();
                return;
            }

            //设置接收异步返回结果的监听器
            locationClient.setLocationListener(this);
            AMapLocationClientOption option = new AMapLocationClientOption();
            // 设置定位模式为 AMapLocationMode.Hight_Accuracy，高精度模式。
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //获取地址信息，值为 true 时获取，否则不获取
            option.setNeedAddress(true);
            // High-accuracy mode with address lookup makes getAddress return the text used for
            // locationText.
            locationClient.setLocationOption(option);
            //启动定位
            locationClient.startLocation();
        }
    }

    private void addMarker(com.amap.api.maps2d.model.LatLng latLng) {
        if (this.locMarker != null) {
            return;
        }
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gps_point));
        MarkerOptions options = new MarkerOptions();
        options.icon(icon);
        //设置Marker覆盖物的锚点比例。
        options.anchor(0.5f, 0.5f); //点对准为中心点
        options.position(latLng);
        this.locMarker = aMap.addMarker(options);
    }

    /**
     * 添加圆
     *
     * @param centerPoint 中心点坐标
     * @param radius      半径，以m为单位
     */
    private void addCircle(com.amap.api.maps2d.model.LatLng centerPoint, double radius) {
        if (circle != null) {
            return;
        }

        CircleOptions options = new CircleOptions();
        options.strokeWidth(1f);
        options.fillColor(FILL_COLOR);
        options.strokeColor(STROKE_COLOR);
        options.center(centerPoint);
        options.radius(radius);
        circle = aMap.addCircle(options);
    }

    @Override
    public void deactivate() {
        // Stops and destroys the client, then nulls it so onDestroy and activate see that it is
        // gone.
        listener = null;
        if (locationClient != null) {
            locationClient.stopLocation(); //停止定位
            locationClient.onDestroy(); //销毁定位资源
        }
        locationClient = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes the photo file only if the camera left it empty.
        FileUtil.removeEmptyFile(photoPath);
        if (mapView != null ) {
            mapView.onDestroy();
        }
        // Releases the client if deactivate has not already done so.
        if (locationClient != null) {
            locationClient.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mapView is null when setupMap failed, so each lifecycle forward is guarded.
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera's target path across recreation, since the camera may run while this
        // screen is destroyed.
        outState.putString("photoPath", photoPath);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

}
