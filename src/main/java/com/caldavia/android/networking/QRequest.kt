/*
 * Builds the identifying headers that are attached to outgoing HTTP connections. setHeaders first
 * copies the app headers onto the connection, then adds a User-Agent built by userAgent(). The
 * User-Agent is assembled once from package info, resources and build properties, and then served
 * from a cache. The app headers are rebuilt on every call, so they reflect the current network
 * type and foreground state.
 */
package com.caldavia.android.networking

import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebSettings
import com.caldavia.android.Quora
import com.caldavia.android.R
import com.caldavia.android.logging.ApplicationStateLogger
import com.caldavia.android.logging.QNetworkLogger
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import com.caldavia.android.util.WebViewVersionUtil
import java.net.URLConnection
import java.util.HashMap
import java.util.Locale

object QRequest {

    internal val TAG = QUtil.makeTagName(QRequest::class.java)

    /**
     * Set on the first userAgent() call and never cleared, so later changes to context-derived
     * values do not show up in the string.
     */
    private var userAgentCache: String? = null

    @JvmStatic
    fun userAgent(): String {
        if (userAgentCache != null) {
            return userAgentCache as String
        }

        // These defaults remain when there is no context or the package lookup fails.
        var appVersion = "0.0"
        var appBuild = "0.0"
        val context = Quora.getContext()

        if (context != null) {
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                appVersion = "" + packageInfo.versionName
                // The trailing space separates the build from the next segment. For example,
                // versionCode 412 yields "412.0 ", so the string reads "rv:412.0 env:prod ".
                appBuild = packageInfo.versionCode.toString() + ".0 "
            } catch (ex: PackageManager.NameNotFoundException) {
                QLog.e("Network", "Could not get package info.", ex)
            }

        }

        var isTablet = false
        if (context != null) {
            if (context.getResources() != null) {
                // This flag only appends " tablet" after the device model below.
                isTablet = context.getResources().getBoolean(R.bool.isTablet)
            }
        }

        var ua = "Quora "
        ua += appVersion + " rv:" + appBuild
        ua += "env:prod "
        if (context != null) {
            ua += "wv:" + WebViewVersionUtil.webViewVersion(context) + " "
        }

        // This gives a result shaped like "... (MODEL tablet; Android OS 13; en_US)", where
        // Locale.toString() supplies the last part.
        ua += "(" + Build.MODEL
        ua += if (isTablet) " tablet" else ""
        ua += "; Android OS "
        ua += Build.VERSION.RELEASE + "; " + Locale.getDefault()
        ua += ")"

        userAgentCache = ua

        return userAgentCache as String
    }

    @JvmStatic
    fun appHeaders(): Map<String, String> {

        val hdrs = HashMap<String, String>()

        hdrs["qapp"] = "Quora-Android-App"
        hdrs["qconn"] = QNetworkLogger.networkType
        hdrs["appstate"] = if (ApplicationStateLogger.isForeground) "foreground" else "background"

        // getDefaultUserAgent can throw; a failure only drops the systemUA header, and the other
        // headers are still returned.
        try {
            val systemUA = WebSettings.getDefaultUserAgent(Quora.getContext())
            hdrs["systemUA"] = systemUA
        } catch (ex: Exception) {
            QLog.e(TAG, "Exception occurred when retrieving system generated user agents. $ex")
        }

        return hdrs
    }

    /**
     * URLConnection only accepts request properties before it connects, so this must run before
     * the connection is opened.
     */
    fun setHeaders(connection: URLConnection) {
        val hdrs = appHeaders()
        for ((key, value) in hdrs) {
            connection.setRequestProperty(key, value)
        }
        connection.setRequestProperty("User-Agent", userAgent())
    }
}
