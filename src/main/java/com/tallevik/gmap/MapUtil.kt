/*
 * Bridges store details from React Native into Intent extras, reads a result Intent back into a
 * React map, and finds and reverse geocodes the device position. locate first picks the most
 * accurate last-known fix among enabled providers. If there is none, it registers one listener on
 * the network and GPS providers and races it against a 5-second Timer. The listener and the timer
 * task share a done flag and the timer, and each checks and sets the flag before calling back.
 * getCurrentLocation passes the fix from locate to Geocoder and reports through success or failed.
 */
package com.tallevik.gmap

import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.tallevik.amap.AMapException
import com.tallevik.logger.Logger
import java.io.IOException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class MapUtil {
  private var tag = "gmap"

  @Suppress("MemberVisibilityCanBePrivate")
  fun toIntent(readableMap: ReadableMap, intent: Intent) {
    Logger.d(tag,"to intent")
    intent.putExtra("storeAddress", readableMap.getString("storeAddress"))
    intent.putExtra("storeGPS", readableMap.getString("storeGPS"))
    intent.putExtra("storeName", readableMap.getString("storeName"))
    intent.putExtra("cameraType", readableMap.getString("cameraType"))
    if (readableMap.hasKey("skipTakePhoto")) intent.putExtra("skipTakePhoto", readableMap.getBoolean("skipTakePhoto"))
    if (readableMap.hasKey("checkDistance"))
      intent.putExtra("checkDistance", readableMap.getString("checkDistance"))
  }

  /**
   * Missing latitude or longitude become 0.0. distance must have been stored as a Float extra;
   * Intent returns the 0f default for a missing key or any other type. It is widened because
   * WritableMap has no float setter.
   */
  fun toAddressMap(intent: Intent, map: WritableMap) {
    Logger.d(tag,"to address map")
    map.putString("address", intent.getStringExtra("address"))
    map.putString("path", intent.getStringExtra("path"))
    map.putDouble("latitude", intent.getDoubleExtra("latitude", 0.0))
    map.putDouble("longitude", intent.getDoubleExtra("longitude", 0.0))
    map.putDouble("distance", intent.getFloatExtra("distance", 0f).toDouble())
  }

  fun locate(context: Context, callback: (location: Location?) -> Unit) {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    var lastLocation: Location? = null
    // Only enabled providers are listed; an empty list falls through to live updates.
    val providers = locationManager.getProviders(true)
    for (provider in providers) {
      Logger.d(tag,"try $provider")
      val location = locationManager.getLastKnownLocation(provider)
      if (location == null) {
        Logger.d(tag,"location is null")
        continue
      }
      // Accuracy is an error radius, so a smaller value is better: a 20 m fix replaces a 65 m one,
      // and on a tie the first provider's fix stays.
      if (lastLocation == null || location.accuracy < lastLocation.accuracy) {
        Logger.d(tag,"use location ${location.accuracy}")
        lastLocation = location
      }
    }
    // A cached fix is returned at once on the caller's thread, and no listener or timer is
    // created.
    if (lastLocation != null) {
      Logger.d(tag,"locate success")
      callback(lastLocation);
      return;
    }
    // Captured by both the listener and the timer task, so whichever path runs first makes the
    // other a no-op.
    var done: Boolean = false
    var timer: Timer? = Timer()
    Logger.d(tag,"create listener")
    val listener: LocationListener = object : LocationListener {
      override fun onLocationChanged(location: Location) {
        Logger.d(tag,"on location changed")
        // Stops the pending 5-second task so it cannot report null after a fix has arrived.
        timer?.cancel()
        timer?.purge()
        timer = null
        Logger.d(tag,"clear timer")
        if (!done) {
          done = true
          // One call removes both provider registrations because the same listener was used for
          // each.
          locationManager.removeUpdates(this)
          callback(location)
          Logger.d(tag,"locate success")
        }
      }

      override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        Logger.d(tag,"onStatusChanged $provider $status")
      }

      override fun onProviderEnabled(provider: String) {
        Logger.d(tag,"onProviderEnabled $provider")
      }

      override fun onProviderDisabled(provider: String) {
        Logger.d(tag,"onProviderDisabled $provider")
      }
    }
    Logger.d(tag,"set timer")
    val task: TimerTask = object : TimerTask() {
      // Runs on the Timer's own background thread, so a timeout callback(null) arrives there and
      // not on the main looper.
      override fun run() {
        Logger.d(tag,"locate timeout 5s")
        if (!done) {
          done = true
          locationManager.removeUpdates(listener)
          callback(null)
        }
      }
    }
    // Scheduled before the updates are requested, so the timeout also covers a provider that never
    // answers.
    timer?.schedule(task, 5000L)
    Logger.d(tag,"request location updates")
    // A minimum time and distance of 0 deliver the first fix as soon as it arrives. The fixes come
    // on the main looper, so callers on threads without a Looper can ask too.
    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, listener, Looper.getMainLooper())
    // Both providers deliver to the same listener, and the first fix from either one wins.
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, listener, Looper.getMainLooper())
  }

  /**
   * Reverse geocodes one address. A missing fix and an empty geocoder result both fail with
   * AMapException code -1; a geocoder out of reach fails with its IOException.
   */
  fun getCurrentLocation(context: Context, success: (result: WritableMap) -> Unit, failed: (e: Exception) -> Unit) {
    Logger.d(tag,"get current location")
    // Geocoder.getFromLocation blocks, and this callback can run on the caller's thread, the main
    // looper or the timer thread, depending on how locate ended.
    locate(context) { location: Location? ->
      if (location == null) {
        Logger.d(tag,"location is null")
        failed(AMapException(-1, "Get last known location failed"));
        return@locate
      }
      Logger.d(tag,"get geocoder")
      val geocoder = Geocoder(context, Locale.getDefault())
      val addresses: MutableList<Address> = try {
        // Asks for at most one result.
        geocoder.getFromLocation(location.latitude, location.longitude, 1)
      } catch (e: IOException) {
        // No network, or no geocoding service on the phone.
        failed(e)
        return@locate
      }
      if (addresses.size > 0) {
        val result = Arguments.createMap()
        val firstAddress: Address = addresses[0]
        // maxAddressLineIndex is -1 when the address has no lines, and then an empty string is
        // stored.
        val address = if (firstAddress.maxAddressLineIndex >= 0) firstAddress.getAddressLine(0) else ""
        result.putString("address", address)
        // locality can be null and is then stored as null.
        result.putString("city", firstAddress.locality)
        result.putDouble("latitude", location.latitude)
        result.putDouble("longitude", location.longitude)
        Logger.d(tag,"latitude${location.latitude}")
        Logger.d(tag,"longitude${location.longitude}")
        Logger.d(tag,"city${firstAddress.locality}")
        Logger.d(tag,"address ${firstAddress.getAddressLine(0)}")
        success(result)
      } else {
        Logger.d(tag,"address not found")
        failed(AMapException(-1, "Geocoder failed"))
      }
    }
  }
}
