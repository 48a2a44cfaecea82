/*
 * Runs a script in the web view that checks the page head for a specific meta tag. The boolean
 * result goes to an optional callback, and a warning with the page URL is logged when the tag is
 * absent.
 */
package com.caldavia.android.util

import android.webkit.ValueCallback
import com.caldavia.android.fragments.qwvf.QWebView

object MobileAppPageChecker {
    private val TAG = QUtil.makeTagName(MobileAppPageChecker::class.java)
    private const val ERROR_MESSAGE = "Loaded page is not recognized as mobile page: "
    /**
     * Only an index above 0 counts as found; the head's outerHTML begins with its own tag, so the
     * meta tag cannot sit at 0.
     */
    private const val SCRIPT = "document.head.outerHTML.indexOf('<meta name=\"quora-mobile\"') > 0"

    fun checkIsMobileAppPage(webView: QWebView, callback: ValueCallback<Boolean>?) {
        webView.evaluateJavascript(SCRIPT) { result ->
            val isMobileAppPage = result.toBoolean()
            if (!isMobileAppPage) {
                QLog.w(TAG, ERROR_MESSAGE + webView.originalUrl)
            }
            callback?.onReceiveValue(isMobileAppPage)
        }
    }
}
