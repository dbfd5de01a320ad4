/*
 * Builds a new map of SDK, device, locale and consent facts each time baseInfoMap is read.
 * EventTracker copies it into every analytics body. A LinkedHashMap keeps the keys in insertion
 * order. Package, version and screen entries are added only when SdkCore has a context.
 */
package com.alrebex.tools

import android.content.Context
import android.os.Build
import com.alrebex.Const
import com.alrebex.RXSDK
import com.alrebex.SdkCore
import java.util.Locale
import java.util.TimeZone

object BaseInfoProvider {

    /**
     * Device and app facts sent with every request and read by the H5 pages.
     */
    val baseInfoMap: Map<String, Any>
        get() {
            // When this is null, the package, version and display keys are missing altogether
            // rather than set to defaults.
            val context: Context? = SdkCore.getInstance().context
            val map = LinkedHashMap<String, Any>()
            map["app_id"] = RXSDK.appId
            map["sdk_version"] = Const.Params.SdkVersion
            map["sdk_version_name"] = Const.Params.SdkVersionName
            map["system"] = Const.Params.System
            // Build fields fall back to empty strings, so no entry holds null.
            map["os_version"] = Build.VERSION.RELEASE ?: ""
            map["api_level"] = Build.VERSION.SDK_INT
            map["brand"] = Build.BRAND ?: ""
            map["model"] = Build.MODEL ?: ""
            map["manufacturer"] = Build.MANUFACTURER ?: ""
            map["language"] = Locale.getDefault().language
            map["country"] = Locale.getDefault().country
            map["timezone"] = TimeZone.getDefault().id
            // Consent is sent as 1 or 0, not as a boolean.
            map["gdpr"] = if (RXSDK.isGDPRAuth()) 1 else 0
            map["ua"] = Const.WebViewConfig.userAgent
            if (context != null) {
                map["package_name"] = context.packageName
                // If getPackageInfo throws, the catch writes an empty name and code 0, so both
                // version keys are present whenever a context exists.
                try {
                    val info = context.packageManager.getPackageInfo(context.packageName, 0)
                    map["app_version_name"] = info.versionName ?: ""
                    map["app_version_code"] = info.versionCode
                } catch (e: Exception) {
                    map["app_version_name"] = ""
                    map["app_version_code"] = 0
                }
                val metrics = context.resources.displayMetrics
                map["screen_width"] = metrics.widthPixels
                map["screen_height"] = metrics.heightPixels
                map["density"] = metrics.density
                // This is Configuration's integer constant, read at call time.
                map["orientation"] = context.resources.configuration.orientation
            }
            return map
        }
}
