/*
 * Shows a Google map at the device's location, lets the user take a photo, and returns the
 * address, coordinates, distance and photo path in the launching intent's extras. setupMap wires
 * the buttons and, when Play services are present, asks for the map. onMapReady then fetches the
 * current place. savePlaceResult fills the label and the intent, then measures the distance to the
 * store, using its GPS extra or, failing that, an HTTP geocode of its address. Location or
 * geocoding errors end the screen with a canceled result that carries an AMapException.
 */
package cn.raltalin.light.gmap

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import cn.raltalin.light.media.AMapException
import cn.raltalin.light.media.CameraActivity
import com.tallevik.gmap.MapUtil
import cn.raltalin.light.util.FileUtil
import com.tallevik.util.I18n
import com.tallevik.logger.Logger
import com.tallevik.R
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import cn.raltalin.light.analyse.MetaUtil
import java.io.IOException
import java.lang.reflect.Type
import java.net.URLEncoder
import kotlin.math.roundToInt
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class GMapActivity : AppCompatActivity(), OnMapReadyCallback {
  private var map: GoogleMap? = null
  private val tag = "gmap"
  private val i18n: I18n = I18n.share()
  private var photoPath: String? = null
  private var cameraType: String? = ""
  private var skipTakePhoto: Boolean = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_gmap)
    // A screen the system recreated while the camera was open gets the photo's path back.
    photoPath = savedInstanceState?.getString("photoPath")

    cameraType = intent.getStringExtra("cameraType")
    // When true, the finish button returns the intent at once and takes no photo.
    skipTakePhoto = intent.getBooleanExtra("skipTakePhoto", false)

    setupMap()
  }

  private fun setupMap() {
    Logger.d(tag, "setup map")
    val close = findViewById<ImageButton>(R.id.xbtn)
    close.setOnClickListener {
      finish()
    }

    val finishButton = findViewById<Button>(R.id.btn)
    finishButton.text = i18n.t("finish_check")
    finishButton.setOnClickListener {
      // A new path is made on every click and kept in the field, so onActivityResult checks the
      // same file, even after onSaveInstanceState and a recreation.
      photoPath = FileUtil.generateImageFile(this).absolutePath
      Logger.d(tag, "finish button click" + photoPath)

      if (skipTakePhoto) {
        setResult(Activity.RESULT_OK, intent)
        finish()
      } else {
        // Only the value "custom" selects CameraActivity; any other value, or none, uses the
        // system capture intent.
        val captureIntent = if (cameraType == "custom") {
          Intent(this, CameraActivity::class.java).apply {
            putExtra("filePath", photoPath)
          }
        } else {
          Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.uriFromFile(this@GMapActivity, photoPath))
          }
        }
        startActivityForResult(captureIntent, REQUEST_CAPTURE)

        Logger.d(tag, "start capture")
      }
    }
    val label = findViewById<TextView>(R.id.txt)
    label.text = i18n.t("positioning")

    // Without Play services the map is never requested, so no location, address or distance is
    // filled in.
    if (GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS
    ) {
      Logger.d(tag, "google play services not available")
      return
    }

    val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment
    mapFragment?.getMapAsync(this)
  }

  override fun onMapReady(map: GoogleMap) {
    Logger.d(tag, "onMapReady")
    // The my-location layer needs location permission already granted; this screen does not
    // request it.
    map.isMyLocationEnabled = true
    map.uiSettings.isMyLocationButtonEnabled = true
    this.map = map

    // A failure whose message is null is ignored rather than ending the screen.
    MapUtil().getCurrentLocation(this, ::savePlaceResult, {
      it.message?.let {
        handleError(it)
      }
    })
  }

  private fun savePlaceResult(place: WritableMap) {
    Logger.d(tag, "savePlaceResult")
    val label = findViewById<TextView>(R.id.txt)
    label.text = place.getString("address")
    findViewById<Button>(R.id.btn).isEnabled = true

    val center = LatLng(place.getDouble("latitude"), place.getDouble("longitude"))
    map?.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 15f))

    // These extras go into the activity's own intent, which later becomes the result returned to
    // the caller.
    intent.putExtra("address", place.getString("address"))
    intent.putExtra("latitude", place.getDouble("latitude"))
    intent.putExtra("longitude", place.getDouble("longitude"))

    // calculate distance
    val storeGPS = intent.getStringExtra("storeGPS")
    if (!TextUtils.isEmpty(storeGPS)) {
      // storeGPS is read as longitude first, then latitude: "121.47,31.23" gives latitude 31.23
      // and longitude 121.47. Extra parts are ignored, and a non-numeric part throws.
      val parts = storeGPS!!.split(",")
      if (parts.count() > 1) {
        val end = LatLng(parts[1].toDouble(), parts[0].toDouble())
        calculateLineDistance(end, center)
        return
      }
    }

    // no usable GPS of the store, geocode its address instead
    Logger.d(tag, "fetch store address")
    val storeAddress = intent.getStringExtra("storeAddress")
    if (TextUtils.isEmpty(storeAddress)) return;

    // The geocode callback runs on OkHttp's worker thread, so the distance work is posted back to
    // the UI thread.
    geocode(storeAddress!!) { end: LatLng ->
      runOnUiThread {
        Logger.d(tag, "calculateLineDistance")
        calculateLineDistance(end, center)
      }
    }
  }

  /*
   * !!!!!in thread!!!!!
   * */
  fun geocode(address: String, callback: (LatLng) -> Unit) {
    // Requests the address asynchronously and calls back with the first result's coordinates.
    // Request failures, unsuccessful replies and empty results go to handleError instead.
    Logger.d(tag, "geocode")
    // The !! throws when MetaUtil returns null for this key.
    val apiKey =
      MetaUtil.value(this, "com.google.android.geo.web_API_KEY")!!
    val encodedAddress = URLEncoder.encode(address, "UTF-8")
    // The meta-data web_API_URL, where set, points the geocoding at another server.
    val url = (MetaUtil.value(this, "com.google.android.geo.web_API_URL")
      ?: "https://maps.googleapis.com/maps/api/geocode/json") + "?address=" + encodedAddress + "&key=" + apiKey
    val request: Request = Request.Builder()
      .url(url)
      .build()
    val client = OkHttpClient()
    client.newCall(request)
      .enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
          Logger.d(tag, "onFailure" + e.message)
          handleError(e.toString())
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
          if (!response.isSuccessful) {
            Logger.d(tag, "response is unsuccessful")
            handleError("response is unsuccessful")
            return
          }

          val body = response.peekBody(Long.MAX_VALUE).string()

          val type: Type = object : TypeToken<HashMap<String, Any?>>() {}.type
          // Gson turns JSON numbers in untyped maps into Double, which is why lat and lng are cast
          // to Double below.
          val map = Gson().fromJson<HashMap<String, Any>>(body, type)
          val results = map["results"] as ArrayList<Any>?
          Logger.d(tag, results)
          if (results == null || results.size == 0) {
            // Code -2 marks an empty geocoding result, apart from the default -1.
            return handleError("get address fail", -2)
          }
          // The path walked is results[0].geometry.location.lat and lng; a missing key makes a
          // cast throw on this thread.
          val first = results[0] as Map<*, *>
          val geometry = first["geometry"] as Map<*, *>
          val location = geometry["location"] as Map<*, *>
          val lat = location["lat"] as Double
          val lng = location["lng"] as Double

          callback(LatLng(lat, lng))
        }
      })
  }

  /**
   * Here start is the store and end is the device. Without a checkDistance extra, nothing is
   * measured or shown.
   */
  private fun calculateLineDistance(start: LatLng, end: LatLng) {
    val checkDistance = intent.getStringExtra("checkDistance") ?: return;
    val results = FloatArray(1)
    Location.distanceBetween(
      start.latitude, start.longitude,
      end.latitude, end.longitude, results
    )
    // distanceBetween wrote the distance in meters into results[0].
    intent.putExtra("distance", results[0])

    val label = findViewById<TextView>(R.id.txt)
    label.text = i18n.t(
      "distance", mapOf(
        "address" to label.text.toString(),
        "distance" to ((results[0] * 100).roundToInt() / 100).toString()
      )
    )

    val storeName = intent.getStringExtra("storeName")
    // A checkDistance of 0 or less turns the range check off. With "500" and a distance of 620.3,
    // the alert is shown. A non-integer string throws.
    if (Integer.parseInt(checkDistance) > 0) {
      if (results[0] > Integer.parseInt(checkDistance)) {
        // storeName must be present whenever an alert is due, or the !! throws.
        showAlert(storeName!!, checkDistance)
      }
    }
  }

  private fun showAlert(storeName: String, range: String) {
    Logger.d(tag, "showAlert")
    AlertDialog.Builder(this)
      .setTitle(i18n.t("warn"))
      .setMessage(i18n.t("distance_outofrange", mapOf("store" to storeName, "range" to range)))
      .setPositiveButton(i18n.t("ok")) { _, _ -> }
      .show()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    Logger.d(tag, "take photo", "path: $photoPath", requestCode, data)

    // Any other request code or result code leaves the screen open.
    if (requestCode == REQUEST_CAPTURE && resultCode == Activity.RESULT_OK) {
      // When FileUtil.isEmptyFile reports the file empty, the caller gets a canceled result
      // instead of the path.
      if (!FileUtil.isEmptyFile(photoPath)) {
        // file is not empty
        intent.putExtra("path", photoPath)
        setResult(Activity.RESULT_OK, intent)
      } else {
        // file is empty
        setResult(Activity.RESULT_CANCELED, intent)
      }
      finish()
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Keeps the pending photo path so a recreation while the camera is in front still finds the
    // file.
    outState.putString("photoPath", photoPath)
  }

  private fun handleError(message: String, code: Int = -1) {
    var ex = AMapException(code, message)
    // A fresh Intent is used, so the address, coordinates and distance already put on the
    // activity's intent are not returned with the error.
    val resultIntent = Intent()
    resultIntent.putExtra("exception", ex)
    setResult(Activity.RESULT_CANCELED, resultIntent)
    Logger.e(tag, ex)
    finish()
  }

  companion object {
    private const val REQUEST_CAPTURE = 104
  }
}
