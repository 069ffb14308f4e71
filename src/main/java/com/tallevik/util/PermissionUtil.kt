/*
 * Checks runtime permissions and the state of location providers, and opens the system location
 * settings screen.
 */
package com.tallevik.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.tallevik.logger.Logger

class PermissionUtil {
  private var tag = "permission";

  /**
   * Returns false at the first missing permission that the requested types need. Types other than
   * AUDIO and STORAGE add no check, so an empty array returns true. STORAGE needs both the read
   * and the write external storage permissions.
   */
  fun check(context: Context, type: Array<String>): Boolean {
    if(type.contains("AUDIO")) {
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED) {
        Logger.d(tag, "No RECORD_AUDIO permission")
        return false
      }
    }
    if(type.contains("STORAGE")) {
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
        Logger.d(tag, "No READ_EXTERNAL_STORAGE permission")
        return false
      }
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
        Logger.d(tag, "No WRITE_EXTERNAL_STORAGE permission")
        return false
      }
    }
    return true
  }

  fun checkLocationService(context: Context): Map<String, Boolean> {
    Logger.d(tag, "check location service")
    // Reports separately whether the GPS and network providers are enabled, for example {gps=true,
    // network=false}.
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    val network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    Logger.d(tag, "use gps $gps")
    Logger.d(tag, "use network $network")
    return mapOf("gps" to gps, "network" to network)
  }

  fun openLocationServiceSetting(context: Context) {
    Logger.d(tag, "open location service setting")
    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    // NEW_TASK lets the settings screen start from a context that is not an Activity, such as the
    // application context.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(intent)
  }
}
