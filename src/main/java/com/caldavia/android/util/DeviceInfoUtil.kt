/*
 * Gathers build, WebView, screen and user-agent facts into a string map and wraps it as a
 * QJSONObject; a separate check matches the build manufacturer against a fixed name.
 */
package com.caldavia.android.util

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.caldavia.android.Quora
import com.caldavia.android.R
import com.caldavia.android.networking.QRequest

object DeviceInfoUtil {
    private fun getDeviceInfoHashMap(): Map<String, String?>? {
        val ret = HashMap<String, String?>()
        ret["device"] = Build.DEVICE
        ret["hardware"] = Build.HARDWARE
        ret["manufacturer"] = Build.MANUFACTURER
        ret["model"] = Build.MODEL
        ret["product"] = Build.PRODUCT
        ret["version"] = Build.VERSION.SDK_INT.toString()
        ret["version-codename"] = Build.VERSION.CODENAME
        ret["version-incremental"] = Build.VERSION.INCREMENTAL
        ret["version-release"] = Build.VERSION.RELEASE
        ret["webview-version"] = WebViewVersionUtil.webViewVersion(Quora.getContext())
        // With no app context this returns null, and the Build and WebView fields gathered above
        // are discarded.
        val context: Context = Quora.getContext() ?: return null
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        val display = windowManager!!.defaultDisplay
        val size = Point()
        // getSize reports the area available to the app, which can leave out system decorations,
        // so it is not always the full physical screen.
        display.getSize(size)
        ret["screen-width"] = size.x.toString()
        ret["screen-height"] = size.y.toString()
        // Rotation is a Surface.ROTATION_* constant from 0 to 3, stored as that number rather than
        // in degrees, so 1 means a quarter turn.
        ret["screen-orientation"] = display.rotation.toString()
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        ret["screen-xdpi"] = metrics.xdpi.toString()
        ret["screen-ydpi"] = metrics.ydpi.toString()
        // These two values come from resources, so they follow whichever resource qualifiers match
        // the device.
        ret["screen-size-class"] = context.getString(R.string.screen_size_class)
        ret["screen-dpi-class"] = context.getString(R.string.screen_dpi_class)
        ret["user_agent"] = QRequest.userAgent()
        return ret
    }

    fun getDeviceInfoJson(): QJSONObject {
        return QJSONObject(getDeviceInfoHashMap())
    }

    fun isXiaomi(): Boolean {
        // This is a case-insensitive substring match, so any capitalisation of the name, or a
        // longer manufacturer string that contains it, counts.
        return Build.MANUFACTURER.contains("xiaomi", ignoreCase = true)
    }
}
