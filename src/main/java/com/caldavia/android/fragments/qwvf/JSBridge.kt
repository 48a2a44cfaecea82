/*
 * Exposes native calls to page JavaScript through a WebView JavaScript interface. Incoming
 * messages, in either the three-string form or the single-JSON form, go to the controller's
 * receiveMessage. Other exposed methods return clipboard text, the status bar height and start-up
 * setting values. Only methods marked @JavascriptInterface can be called from the page;
 * sendMessageToJavaScript is for native callers and goes the other way, through the second
 * controller reference.
 */
package com.caldavia.android.fragments.qwvf

import android.app.Activity
import android.webkit.JavascriptInterface
import com.caldavia.android.experiments.QSettingsManager
import com.caldavia.android.util.ClipboardUtil
import com.caldavia.android.util.MetricsUtil
import com.caldavia.android.util.StatusBarUtil
import org.json.JSONObject

class JSBridge(private val webViewController: QWebViewController, private val mFragment: QWebViewController) {
    /**
     * WebView runs interface methods on its own background thread, not the UI thread, so
     * receiveMessage is entered off the main thread.
     */
    @JavascriptInterface
    fun sendMessage(messageName: String?, data1: String?, data2: String?) {
        webViewController.receiveMessage(messageName, data1, data2)
    }

    @JavascriptInterface
    fun sendMessage(jsonString: String?) {
        webViewController.receiveMessage(jsonString)
    }

    @JavascriptInterface
    fun getClipboardData(): String {
        return ClipboardUtil.getClipboardData(webViewController.qBaseActivity as Activity)
    }

    /**
     *  Returns height of the status bar in dp for web view injection.
     */
    @JavascriptInterface
    fun getStatusBarHeight(): Float {
        // With no base activity there is nothing to measure, so the page gets 0.
        val baseActivity = webViewController.baseActivity
                ?: return 0f
        // A non-transparent status bar does not overlap the page, so no offset is reported.
        // Otherwise the pixel height, including any cutout inset, is converted to dp.
        return if (!baseActivity.shouldUseTransparentStatus()) {
            0f
        } else MetricsUtil.pxToDp(StatusBarUtil.getStatusBarHeightWithCutoutInset(baseActivity as Activity)).toFloat()
    }

    /**
     *  Returns the value that was cached at app launch for the given setting.
     */
    @JavascriptInterface
    fun getSettingCachedAtAppStart(setting: String?): String? {
        // Null is passed straight back to the page rather than used as a lookup key.
        if (setting == null) {
            return null
        }
        return QSettingsManager.getSettingValueAtAppLaunch(setting)
    }

    @JavascriptInterface
    fun usesEvalBuffer(): Boolean {
        // The page always gets false here.
        return false
    }

    // Use this to send the message to the javascript side.
    fun sendMessageToJavaScript(messageName: String?, data: JSONObject?) {
        mFragment.sendMessageToJavaScript(messageName, data)
    }

    companion object {
        const val jsName = "QuoraAndroid"
    }
}
