/*
 * Reports the version string of the device's WebView provider, reading the
 * com.google.android.webview package and falling back to com.android.chrome when that package is
 * missing or disabled; a null context gives null.
 */
package com.caldavia.android.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

object WebViewVersionUtil {
    val TAG = QUtil.makeTagName(WebViewVersionUtil::class.java)

    fun webViewVersion(context: Context?): String? {
        if (context == null) {
            return null
        }
        val pm = context.packageManager
        var packageInfo: PackageInfo
        return try {
            packageInfo = pm.getPackageInfo("com.google.android.webview", 0)
            val appEnabledSetting = pm.getApplicationEnabledSetting("com.google.android.webview")
            // A disabled WebView package falls back to the Chrome version
            if (appEnabledSetting >= PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                webViewVersionChrome(pm)
            } else {
                packageInfo.versionName
            }
        } catch (ex: PackageManager.NameNotFoundException) {
            webViewVersionChrome(pm)
        }
    }

    private fun webViewVersionChrome(pm: PackageManager): String? {
        return try {
            pm.getPackageInfo("com.android.chrome", 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // When neither package is installed, the result is the fixed string "old" rather than
            // null.
            QLog.e(TAG, "Chrome WebView is not found")
            "old"
        }
    }
}
