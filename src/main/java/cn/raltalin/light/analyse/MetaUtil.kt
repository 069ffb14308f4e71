/*
 * Looks up a string value in this application's manifest meta-data by key.
 */
package cn.raltalin.light.analyse

import android.content.Context
import android.content.pm.PackageManager

class MetaUtil {
    companion object {
        @JvmStatic
        fun value(context: Context, key: String): String? {
            val meta = context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.GET_META_DATA
            )
            // metaData is null when the manifest declares no meta-data, and getString returns null
            // for a missing key.
            return meta.metaData?.getString(key)
        }
    }
}
