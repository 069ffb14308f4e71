package cn.raltalin.light.wechat

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

/**
 * Extracts meta-data from the app's manifest file.
 */
class MetaUtil {
    companion object {
        @JvmStatic
        fun value(context: Context, key: String) : String? {
            val packageManager = context.packageManager
            // GET_META_DATA is required, or metaData is not filled in.
            val applicationInfo: ApplicationInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)

            // Returns null when there is no meta-data, the key is missing or its value is not a string.
            return applicationInfo.metaData?.getString(key)
        }
    }
}
