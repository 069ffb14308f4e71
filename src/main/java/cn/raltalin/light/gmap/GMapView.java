/*
 * A React Native map view that shows the device's location, measures the straight-line distance
 * from it to a store, and launches photo capture. Setup inflates the layout, wires the close and
 * capture buttons, and asks Play services for the map asynchronously. onMapReady then requests the
 * current location, and its result is stored in fields and used to center the camera. The store
 * point comes from storeGPS or, failing that, from geocoding storeAddress over HTTP, and
 * calculateLineDistance compares the distance with checkDistance. Results, warnings and errors
 * leave the view as "map-message-params" events, and GMapViewManager.onActivityResult later reads
 * photoPath and the location fields.
 */
package cn.raltalin.light.gmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import cn.raltalin.light.media.CameraActivity;
import com.tallevik.gmap.MapUtil;
import cn.raltalin.light.util.FileUtil;
import com.tallevik.util.Constant;
import com.tallevik.util.I18n;
import cn.raltalin.light.util.event.EventSender;
import com.tallevik.logger.Logger;
import com.tallevik.R;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import cn.raltalin.light.analyse.MetaUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GMapView extends FrameLayout implements OnMapReadyCallback {

    private static final String TAG = "gmap";
    private final I18n i18n = I18n.share();
    Button finishBtn;
    private GoogleMap map;
    /**
     * "custom" selects CameraActivity; any other value, including this empty default, uses the
     * system capture intent.
     */
    String cameraType = "";
    /**
     * Replaced on each capture button press before the camera starts, so the result handler reads
     * the file generated for that press.
     */
    String photoPath;

    String currentAddress;
    String storeAddress;
    String storeGPS;
    String storeName;
    /**
     * Both coordinates stay 0 until the first location result arrives in savePlaceResult.
     */
    double currentLatitude;
    double currentLongitude;

    /**
     * Threshold in meters; zero or below makes calculateLineDistance return at once, so distance
     * stays null and no warning or distance text is emitted.
     */
    int checkDistance = 0;
    /**
     * distance holds whole meters as text; preDistance is the last value sent, so the address
     * event is re-sent only when the whole-meter value changes.
     */
    String distance;
    String preDistance;

    public GMapView(Context context) {
        super(context);
        // Any failure during setup is reported to JavaScript as a SYSTEM_ERROR event instead of
        // escaping from view creation.
        try {
            initView(context);
        } catch (Exception e) {
            Logger.e(TAG, e);
            WritableMap event = Arguments.createMap();
            event.putString("type", "error");
            event.putString("code", "SYSTEM_ERROR");
            event.putString("message", e.getMessage());
            EventSender.emit(context, "map-message-params", event);
        }
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_gmap, this);
        finishBtn = findViewById(R.id.btnView);
        ImageButton close = findViewById(R.id.xbtnView);

        close.setOnClickListener(view -> {
            WritableMap event = Arguments.createMap();
            event.putString("type", "goBack");
            EventSender.emit(getContext(),"map-message-params", event);
        });
        // Each press makes a new image file and starts the camera for it; the result returns to
        // the hosting activity under GMAP_REQUEST_CAPTURE_IMAGE, where
        // GMapViewManager.onActivityResult reads photoPath back from this view.
        finishBtn.setOnClickListener(v -> {
            File photoFile = FileUtil.generateImageFile(getContext());
            photoPath = photoFile.getAbsolutePath();
            Logger.d(TAG, "finish button click"+photoPath);

            Intent intent;
            if("custom".equals(cameraType)) {
                intent = new Intent(getContext(), CameraActivity.class);
                intent.putExtra("filePath", photoPath);
            }
            else{
                // The system camera writes to a URI that FileUtil builds from the generated path,
                // not to the raw path.
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.uriFromFile(getContext(), photoPath));
            }

            Context viewContext = getContext();
            // Nothing starts if there is no current activity.
            if(viewContext instanceof ThemedReactContext) {
                Activity activity = ((ThemedReactContext) viewContext).getCurrentActivity();
                if(activity != null)
                    activity.startActivityForResult(intent, Constant.GMAP_REQUEST_CAPTURE_IMAGE);
            }
            Logger.d(TAG, "start capture");
        });

        // Runs after the buttons are wired, so the close button still works when the map cannot be
        // set up.
        setupMap();
    }

    private void setupMap() {
        Logger.d(TAG, "setup map");

        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        // Without Play services getMapAsync is never called, so onMapReady and savePlaceResult
        // never run and the location fields stay unset.
        if (resultCode != ConnectionResult.SUCCESS) {
            Logger.d(TAG, "google play services not available");
            return;
        }

        MapView mapView = findViewById(R.id.mapView);
        // Only onCreate is forwarded to the MapView here, with no saved state.
        mapView.onCreate(null);
        mapView.getMapAsync(GMapView.this);
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        Logger.d(TAG, "onMapReady");

        map = googleMap;
        // The location permission must already be granted when this runs.
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);

        // Also re-run from setStoreGPS once the map exists, so a new store point is measured
        // against a fresh fix.
        getCurrentLocation();
    }

    private void getCurrentLocation() {
        new MapUtil().getCurrentLocation(getContext(), result -> {
            savePlaceResult(result);
            return null;
        }, error -> {
            // Falls back to a fixed text because the error's message may be null.
            handleError(error.getMessage() != null ? error.getMessage() : "Unknown error");
            return null;
        });
    }

    private void savePlaceResult(WritableMap params) {
        Logger.d(TAG, "savePlaceResult");
        currentAddress = params.getString("address");
        currentLatitude = params.getDouble("latitude");
        currentLongitude = params.getDouble("longitude");
        // Capture becomes possible only after a fix, so a photo result normally carries a real
        // position and address.
        finishBtn.setEnabled(true);

        LatLng start = new LatLng(currentLatitude, currentLongitude);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 15));

        // storeGPS is "longitude,latitude"
        if(!TextUtils.isEmpty(storeGPS)){
            // A GPS value of at least two parts takes precedence and skips geocoding. For example,
            // "121.5,31.2" gives latitude 31.2 and longitude 121.5. A value with one part falls
            // through to the address. Both parts must parse as numbers.
            String[] gps = storeGPS.split(",");
            if(gps.length > 1) {
                calculateLineDistance(new LatLng(Double.parseDouble(gps[1]), Double.parseDouble(gps[0])), start);
                return;
            }
        }

        if(!TextUtils.isEmpty(storeAddress)) {
            // The callback runs on OkHttp's background thread, so calculateLineDistance and its
            // events run there too.
            geocode(storeAddress, end -> {
                if(end != null)
                    calculateLineDistance(end, start);
            });
        }
    }

    private void geocode(String storeAddress, GeocodeCallback callback) {
        Logger.d(TAG, "geocode");
        // Without a key, an error event is sent and no request is made.
        String apiKey = MetaUtil.value(getContext(), "com.google.android.geo.web_API_KEY");
        if(apiKey == null){
            handleError("Google API Key not found");
            return;
        }

        try {
            // The meta-data web_API_URL, where set, points the geocoding at another server.
            String base = MetaUtil.value(getContext(), "com.google.android.geo.web_API_URL");
            // For example, the address "1 Main St" is encoded as "1+Main+St" and sent as
            // ?address=1+Main+St&key=… to the base URL.
            String url = (base != null ? base : "https://maps.googleapis.com/maps/api/geocode/json") + "?address=" +
                    URLEncoder.encode(storeAddress, "UTF-8") + "&key="+apiKey;
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.d(TAG, "onFailure" + e.getMessage());
                    handleError(e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if(!response.isSuccessful()){
                        Logger.d(TAG, "response is unsuccessful");
                        handleError("response is unsuccessful");
                        return;
                    }

                    // peekBody with Long.MAX_VALUE reads the whole body as text.
                    String responseString = response.peekBody(Long.MAX_VALUE).string();
                    // Gson parses into untyped maps and lists, and JSON numbers become Double,
                    // which the casts below rely on.
                    HashMap<String, ArrayList> result = new Gson().fromJson(responseString, new HashMap<String, ArrayList>().getClass());
                    ArrayList geocodes = result.get("results");
                    Logger.d(TAG, String.valueOf(geocodes));

                    if(geocodes == null || geocodes.isEmpty()) {
                        handleError("get address fail");
                        return;
                    }

                    // Only the first match is used, following the response path
                    // results[0].geometry.location.lat/lng.
                    Map<String, Object> geocode = (Map<String, Object>) geocodes.get(0);
                    Map<String, Object> geometry = (Map<String, Object>) geocode.get("geometry");
                    Map<String, Object> location = (Map<String, Object>) geometry.get("location");
                    callback.onSuccess(new LatLng((Double) location.get("lat"), (Double) location.get("lng")));

                }
            });
        } catch (Exception e) {
            handleError(e.getMessage());
        }
    }

    private void calculateLineDistance(LatLng end, LatLng start) {
        if(checkDistance <= 0)
            return;

        // distanceBetween writes the distance in meters into results[0].
        float[] results = new float[1];
        Location.distanceBetween(
                end.latitude, end.longitude,
                start.latitude, start.longitude,
                results
        );

        // The cast truncates toward zero; for example, 1234.7 m becomes "1234".
        distance = String.valueOf((int) (results[0] * 100 / 100));

        // Compares the unrounded distance and is not deduplicated, so each computation beyond the
        // threshold emits warnDistance. For example, with checkDistance 500 and 1234.7 m, the
        // warning is sent every time.
        if(results[0] > checkDistance){
            WritableMap event = Arguments.createMap();
            event.putString("type", "warnDistance");
            EventSender.emit(getContext(), "map-message-params", event);
        }

        if(!Objects.equals(distance, preDistance)) {
            WritableMap event = Arguments.createMap();
            event.putString("type", "address");
            // The text comes from the "distance" translation filled with the address and distance
            // placeholders.
            event.putString("address", i18n.t("distance", new HashMap<String, String>(){{
                put("address", currentAddress);
                put("distance", distance);
            }}));
            EventSender.emit(getContext(), "map-message-params", event);
            preDistance = distance;
        }
    }

    /**
     * Errors go out with the numeric code -1, unlike the text code SYSTEM_ERROR from the
     * constructor.
     */
    private void handleError(String errorMessage) {
        WritableMap errorData = Arguments.createMap();
        errorData.putString("type", "error");
        errorData.putString("message", errorMessage);
        errorData.putInt("code", -1);
        EventSender.emit(getContext(), "map-message-params", errorData);
        Logger.e(TAG, errorMessage);
    }

    /**
     * Only stores the value; it is used at the next location result and only when storeGPS gives
     * no usable point.
     */
    public void setStoreAddress(String storeAddress) {
        if(!Objects.equals(storeAddress, this.storeAddress))
            this.storeAddress = storeAddress;
    }

    public void setStoreGPS(String storeGPS) {
        // Before the map is ready, the value is just stored and onMapReady picks it up;
        // afterwards, a change triggers a new location fetch and measurement.
        if(!Objects.equals(storeGPS, this.storeGPS)){
            this.storeGPS = storeGPS;
            if(map != null)
                getCurrentLocation();
        }
    }

    /**
     * Takes effect at the next distance calculation; lowering it to 0 stops further distance
     * events.
     */
    public void setCheckDistance(int checkDistance) {
        this.checkDistance = checkDistance;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }
    public void setCameraType(String cameraType) {
        this.cameraType = cameraType;
    }

    /**
     * Called only with parsed coordinates; every failure path reports through handleError instead.
     */
    interface GeocodeCallback {
        void onSuccess(LatLng location);
    }
}
