/*
 * Shows a Google map, finds the user's current place, and measures how far it is from a store
 * given either as "storeGPS" coordinates or as a "storeAddress" that is geocoded over HTTP. If the
 * distance is over "checkDistance" it warns the user. The button then starts the camera, and the
 * photo's path is returned together with the place. All results are written as extras on the
 * activity's own launching intent, which is handed back through setResult. Any error ends the
 * screen with RESULT_CANCELED.
 */
package com.tallevik.gmap

import android.annotation.SuppressLint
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
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.tallevik.R
import com.tallevik.amap.AMapException
import com.tallevik.logger.Logger
import com.tallevik.util.Constant
import com.tallevik.util.FileUtil
import com.tallevik.util.I18n
import cn.raltalin.light.analyse.MetaUtil
import java.io.IOException
import java.net.URLEncoder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import kotlin.math.roundToInt

@SuppressLint("MissingPermission")
class GMapActivity : AppCompatActivity(), OnMapReadyCallback {
  private val tag = "gmap"
  private val i18n = I18n.share()

  /**
   * Set in onMapReady before the location lookup starts, so savePlaceResult normally finds it set.
   */
  private var map: GoogleMap? = null
  /**
   * Absolute path of the file the camera writes to: set on each button click, saved across
   * recreation and checked in onActivityResult.
   */
  private var photoPath: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_gmap)
    // A screen the system recreated while the camera was open gets the photo's path back.
    photoPath = savedInstanceState?.getString("photoPath")

    setupMap()
  }

  private fun setupMap() {
    Logger.d(tag, "setup map")

    val xbtn: ImageButton = findViewById(R.id.xbtn)
    xbtn.setOnClickListener { finish() }

    val btn: Button = findViewById(R.id.btn)
    btn.text = i18n.t("finish_check")
    // Each click creates a new image file and passes its URI as EXTRA_OUTPUT, so the camera writes
    // the full image there instead of returning a thumbnail in data.
    btn.setOnClickListener {
      photoPath = FileUtil.generateImageFile(this).absolutePath
      Logger.d(tag, "finish button click$photoPath")

      val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
      takePictureIntent.putExtra(
        MediaStore.EXTRA_OUTPUT,
        FileUtil.uriFromFile(this, photoPath)
      )
      startActivityForResult(takePictureIntent, Constant.GMAP_REQUEST_CAPTURE_IMAGE)
      Logger.d(tag, "start capture")
    }

    val txt: TextView = findViewById(R.id.txt)
    txt.text = i18n.t("positioning")

    // Without Play services the map is never requested, so onMapReady and the location lookup
    // never run.
    val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
    if (status != ConnectionResult.SUCCESS) {
      Logger.d(tag, "google play services not available")
      return
    }

    val mapFragment =
      supportFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment
    mapFragment?.getMapAsync(this)
  }

  override fun onMapReady(map: GoogleMap) {
    Logger.d(tag, "onMapReady")
    this.map = map
    map.isMyLocationEnabled = true
    map.uiSettings.isMyLocationButtonEnabled = true

    // A place arrives as a map with address, latitude and longitude; an error whose message is
    // null is ignored and the screen stays open.
    val mapUtil = MapUtil()
    mapUtil.getCurrentLocation(
      this,
      { place -> savePlaceResult(place) },
      { error ->
        val message = error.message
        if (message != null) {
          handleError(message)
        }
      }
    )
  }

  private fun savePlaceResult(place: WritableMap) {
    Logger.d(tag, "savePlaceResult")
    val txt: TextView = findViewById(R.id.txt)
    txt.text = place.getString("address")

    val btn: Button = findViewById(R.id.btn)
    // The photo button is enabled here, once a place has been found.
    btn.isEnabled = true

    val latLng = LatLng(place.getDouble("latitude"), place.getDouble("longitude"))

    val map = this.map
    if (map != null) {
      map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15F))
    }

    // Stored on the launching intent so that the same intent carries them back as the result.
    intent.putExtra("address", place.getString("address"))
    intent.putExtra("latitude", place.getDouble("latitude"))
    intent.putExtra("longitude", place.getDouble("longitude"))

    // storeGPS is read as "longitude,latitude": for "121.47,31.23" the store is LatLng(31.23,
    // 121.47). A part that is not a number throws NumberFormatException. With two parts the
    // geocoding below is skipped.
    val storeGPS = intent.getStringExtra("storeGPS")
    if (!TextUtils.isEmpty(storeGPS)) {
      val gpsArr = storeGPS!!.split(",")
      if (gpsArr.size > 1) {
        val location = LatLng(
          gpsArr[1].toDouble(),
          gpsArr[0].toDouble()
        )
        calculateLineDistance(location, latLng)
        return
      }
    }
    Logger.d(tag, "fetch store address")

    // When both storeGPS and storeAddress are empty, no distance is computed. The geocode callback
    // runs on an OkHttp thread, so the distance and UI work is moved back to the UI thread.
    val storeAddress = intent.getStringExtra("storeAddress")
    if (!TextUtils.isEmpty(storeAddress)) {
      this.geocode(storeAddress!!) { location ->
        runOnUiThread {
          Logger.d(tag, "calculateLineDistance")
          calculateLineDistance(location!!, latLng)
        }
      }
    }
  }

  /**
   * Queries the Google Geocoding service with the API key from the app's metadata and passes the
   * first result's geometry.location to callback. Failures go to handleError instead, and callback
   * is then not called.
   */
  fun geocode(address: String, callback: (LatLng?) -> Unit) {
    Logger.d(tag, "geocode")

    val key: String = MetaUtil.value(this, "com.google.android.geo.API_KEY")!!

    // URL-encoding keeps spaces and non-ASCII characters valid inside the query string.
    val encodedAddress = URLEncoder.encode(address, "UTF-8")
    val request = Request.Builder()
      .url("https://maps.googleapis.com/maps/api/geocode/json?address=$encodedAddress&key=$key")
      .build()
    val client = OkHttpClient()
    client.newCall(request).enqueue(object : Callback {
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
        // Gson turns untyped JSON objects into maps, arrays into lists and numbers into Double,
        // which the casts below rely on.
        val json = Gson().fromJson(body, HashMap<String, Any>()::class.java)

        @Suppress("UNCHECKED_CAST")
        val results = json["results"] as ArrayList<Map<String, Any>>?
        Logger.d(tag, results)
        if (results == null || results.size == 0) {
          // The store address matched nothing.
          handleError("get address fail")
          return
        }
        // Only the first match is used when the address is ambiguous.
        val result = results[0]

        @Suppress("UNCHECKED_CAST")
        val geometry: Map<String, Any> = result["geometry"] as Map<String, Any>

        @Suppress("UNCHECKED_CAST")
        val location: Map<String, Any> = geometry["location"] as Map<String, Any>

        val lat: Double = location["lat"] as Double
        val lng: Double = location["lng"] as Double

        callback(LatLng(lat, lng))
      }
    })
  }

  private fun calculateLineDistance(store: LatLng, current: LatLng) {
    // Without a checkDistance extra, no distance is stored, shown or checked.
    val checkDistance = intent.getStringExtra("checkDistance") ?: return

    // distanceBetween writes the distance in metres into results[0].
    val results = FloatArray(1)
    Location.distanceBetween(
      store.latitude,
      store.longitude,
      current.latitude,
      current.longitude,
      results
    )
    intent.putExtra("distance", results[0])

    val txt: TextView = findViewById(R.id.txt)
    // Rounds to two decimals: 1234.567 m becomes 123456.7, rounds to 123457, then shows as
    // 1234.57, appended to the address already on screen.
    txt.text = i18n.t("distance", mapOf(
      "address" to txt.text.toString(),
      "distance" to ((results[0] * 100).roundToInt() / 100.0).toString()
    ))

    val storeName = intent.getStringExtra("storeName")
    // checkDistance is parsed as an integer, and 0 or less turns the warning off; with "500", a
    // distance of 500.4 m shows the alert.
    if (checkDistance.toInt() > 0
      && results[0] > checkDistance.toInt()
    ) {
      showAlert(storeName!!, checkDistance)
    }
  }

  private fun showAlert(storeName: String, range: String) {
    Logger.d(tag, "showAlert")
    // The alert only informs the user, and dismissing it leaves the screen open.
    AlertDialog.Builder(this)
      .setTitle(i18n.t("warn"))
      .setMessage(i18n.t("distance_outofrange", mapOf(
        "store" to storeName,
        "range" to range
      )))
      .setPositiveButton(i18n.t("ok")) { _, _ -> }
      .show()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    Logger.d(tag, "take photo", "path: $photoPath", requestCode, data)

    // Only a successful capture for this request code is handled; if the camera is cancelled the
    // screen stays open. If the photo file is missing or empty, the result is RESULT_CANCELED with
    // the same intent.
    if (requestCode == Constant.GMAP_REQUEST_CAPTURE_IMAGE && resultCode == RESULT_OK) {
      if (!FileUtil.isEmptyFile(photoPath)) {
        intent.putExtra("path", photoPath)
        setResult(RESULT_OK, intent)
      } else {
        setResult(Activity.RESULT_CANCELED, intent)
      }
      finish()
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Pairs with the restore in onCreate.
    outState.putString("photoPath", photoPath)
  }

  /**
   * Builds a new intent, so extras already set on the activity's intent are not returned. The
   * caller gets only an AMapException with code -1 under "exception".
   */
  private fun handleError(message: String) {
    val error = AMapException(-1, message)

    val data = Intent()
    data.putExtra("exception", error)
    setResult(Activity.RESULT_CANCELED, data)
    Logger.e(tag, error)

    finish()
  }
}
