/*
 * Finds the device's current city and address, or the city and address for a given latitude and
 * longitude, through either Android's Geocoder and MapUtil or the AMap SDK, chosen by the type
 * string. Results reach the caller only through Callback.handler as "city/address" text, with ""
 * standing for the caught failures, including location services being off. getCity also fills the
 * caller's map with city, lat, long and address and keeps those four values in MemoryCache after a
 * fresh fix, so later getCity calls are answered from the cache. getAMapCityByLatLng calls back
 * from a worker thread it starts.
 */
package com.tallevik.media

import android.content.Context
import android.location.Geocoder
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.facebook.react.bridge.WritableMap
import com.tallevik.amap.AMapException
import com.tallevik.gmap.MapUtil
import com.tallevik.logger.Logger
import com.tallevik.util.Callback
import com.tallevik.util.MemoryCache
import com.tallevik.util.PermissionUtil
import java.io.IOException
import java.util.HashMap
import java.util.Locale
import kotlin.concurrent.thread

class LocationUtil {
    private val tag = "Media"

    /**
     * Hands the callback a city text or "" and fills map with city, lat and long and address,
     * either from the cache or from a fresh fix.
     */
    fun getCity(context: Context, type: String, map: HashMap<String, Any?>, callback: Callback?) {
        Logger.d(tag, "getCity", map, "mapType", type)

        // Serve the last known location from the in-memory cache if present
        if (MemoryCache.get("city") != null) {
            // Only the city key is checked, so the casts rely on lat, long and address having been
            // cached with it, as both fetch paths do; on a hit the callback gets the bare city.
            map["city"] = MemoryCache.get("city") as String
            map["lat"] = MemoryCache.get("lat") as Double
            map["long"] = MemoryCache.get("long") as Double
            map["address"] = MemoryCache.get("address") as String
            callback?.handler(map["city"]!!)
            return
        }

        val locationService = PermissionUtil().checkLocationService(context)

        // Comparing with false means a missing key counts as on; the lookup stops only when both
        // services are reported off.
        if (locationService["gps"] == false && locationService["network"] == false) {
            Logger.d(tag, "location service has been off")
            callback?.handler("")
            return
        }

        // Any type other than exactly "GMap" takes the AMap path.
        if (type == "GMap") {
            getGMapCity(context, map, callback)
        } else {
            getAMapCity(context, map, callback)
        }
    }

    /**
     * Unlike getCity, this neither reads nor writes the cache or a map; the IOException can come
     * from the Geocoder path, which does not catch it.
     */
    @Throws(IOException::class)
    fun getCityByLatLng(context: Context, type: String, lat: Double, lng: Double, callback: Callback) {
        val locationService = PermissionUtil().checkLocationService(context)

        if (locationService["gps"] == false && locationService["network"] == false) {
            Logger.d(tag, "location service has been off")
            callback.handler("")
            return
        }

        Logger.d(tag, "getCity", "mapType", type, "lat", lat, "lng", lng)

        if (type == "GMap") {
            getGMapCityByLatLng(context, lat, lng, callback)
        } else {
            getAMapCityByLatLng(context, lat, lng, callback)
        }
    }

    @Throws(IOException::class)
    private fun getGMapCityByLatLng(context: Context, lat: Double, lng: Double, callback: Callback) {
        val geoCoder = Geocoder(context, Locale.getDefault())
        // Blocking lookup on the caller's thread for at most one result; for locality L and first
        // line A the callback gets "L/A".
        val addresses = geoCoder.getFromLocation(
                lat,
                lng,
                1)

        if (addresses.size > 0) {  // get address by latitude and longitude
            val address = addresses[0]
            // The first address line is used when the address has any line; otherwise the text is
            // empty.
            val addressText = if (address.maxAddressLineIndex >= 0) {
                address.getAddressLine(0)
            } else {
                ""
            }
            callback.handler("${address.locality}/${addressText}")
        } else {
            // No address: the callback gets "", as on the other failures.
            Logger.d(tag, AMapException(-1, "Geocoder failed"))
            callback.handler("")
        }
    }

    private fun getAMapCityByLatLng(context: Context, lat: Double, lng: Double, callback: Callback) {
        try {
            val geocoderSearch = GeocodeSearch(context)

            val latLonPoint = LatLonPoint(lat, lng)
            // Asks for the address within a 200 radius of the point, with the coordinates given as
            // GeocodeSearch.GPS type.
            val query = RegeocodeQuery(latLonPoint, 200f, GeocodeSearch.GPS)

            // The lookup blocks, so it runs on a new thread and the callback is called from that
            // thread; the outer catch covers only building the search and query.
            thread {
                try {
                    val address = geocoderSearch.getFromLocation(query)
                    callback.handler("${address.city}/${address.formatAddress}")
                } catch (e: Exception) {
                    Logger.d(tag, e)
                    callback.handler("")
                }
            }
        } catch (e: Exception) {
            Logger.d(tag, e)
            callback.handler("")
        }
    }

    private fun getGMapCity(context: Context, map: HashMap<String, Any?>, callback: Callback?) {
        // The first lambda takes the resolved location and the second a failure; each ends in one
        // callback call.
        MapUtil().getCurrentLocation(context,
                { result: WritableMap ->
                    map["city"] = result.getString("city")
                    map["lat"] = result.getDouble("latitude")
                    map["long"] = result.getDouble("longitude")
                    map["address"] = result.getString("address")

                    // All four keys are cached together, which the cache branch of getCity relies
                    // on. A place the geocoder knows no city for is cached and told as "".
                    MemoryCache.set("city", result.getString("city") ?: "")
                    MemoryCache.set("lat", result.getDouble("latitude"))
                    MemoryCache.set("long", result.getDouble("longitude"))
                    MemoryCache.set("address", result.getString("address") as Any)
                    callback?.handler("${result.getString("city") ?: ""}/${result.getString("address")}")
                },
                {
                    Logger.d(tag, it.message)
                    callback?.handler("")
                })
    }

    private fun getAMapCity(context: Context, map: HashMap<String, Any?>, callback: Callback?) {
        val locationOption = AMapLocationClientOption()
        // A new client is made on each call; the listener below stops and destroys it after its
        // first result, success or not.
        val locationClient = AMapLocationClient(context)

        Thread {
            // Hight_Accuracy is the SDK's own spelling; once-location with latest asks for a
            // single fresh fix.
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
            locationOption.setOnceLocation(true)
            locationOption.setOnceLocationLatest(true)

            val locationListener = AMapLocationListener { location ->
                if (location != null && location.errorCode == AMapLocation.LOCATION_SUCCESS) {
                    map["city"] = location.city
                    map["lat"] = location.latitude
                    map["long"] = location.longitude
                    map["address"] = location.address

                    MemoryCache.set("city", location.city as Any)
                    MemoryCache.set("lat", location.latitude)
                    MemoryCache.set("long", location.longitude)
                    MemoryCache.set("address", location.address as Any)

                    callback?.handler("${location.city}/${location.address}")
                    Logger.d(tag, "getCity success", map)
                } else {
                    // On failure location may be null, so the log then shows null for both code
                    // and info.
                    Logger.e(tag, "ErrCode:" + location?.errorCode + ", ErrInfo:" + location?.errorInfo)
                    callback?.handler("")
                }
                locationClient.stopLocation()
                locationClient.onDestroy()
            }

            // Listener and options are set before startLocation so the fix is delivered to this
            // listener with these options in effect.
            locationClient.setLocationListener(locationListener)
            locationClient.setLocationOption(locationOption)
            locationClient.startLocation()
        }.start()
    }
}
