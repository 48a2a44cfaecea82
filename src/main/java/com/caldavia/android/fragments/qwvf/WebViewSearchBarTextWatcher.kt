/*
 * Forwards each edit of a search field to the web page as a "searchQueryChanged" message whose
 * JSON holds the current text under "query". Each send is then logged at error level with the page
 * URL. Only afterTextChanged does work; the other two callbacks are empty.
 */
package com.caldavia.android.fragments.qwvf

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import org.json.JSONException
import org.json.JSONObject

class WebViewSearchBarTextWatcher(private val webViewController: QWebViewController) : TextWatcher {
    companion object {
        private val TAG: String = QUtil.makeTagName(WebViewSearchBarTextWatcher::class.java)
    }

    override fun afterTextChanged(s: Editable) {
        val json = JSONObject()
        try {
            // The Editable itself is put, so the JSON value reflects the text as it stands when
            // the message is built.
            json.put("query", s)
            webViewController.sendMessageToJavaScript("searchQueryChanged", json)

            // A controller with no URL is logged with an empty string.
            val url = webViewController.url ?: ""
            QLog.e(
                TAG,
                Exception("searchQueryChanged sent to JavaScript for url: $url\nquery: $s")
            )

            // Only report event if there is a non-empty query
            if (!TextUtils.isEmpty(s)) {
                logNonEmptyQuery(url, s)
            }
        } catch (e: JSONException) {
            // A JSONException anywhere in the block skips the remaining steps and only prints the
            // trace.
            e.printStackTrace()
        }
    }

    private fun logNonEmptyQuery(url: String, editable: Editable) {
        QLog.e(
            TAG,
            Exception("searchQueryChanged sent to JavaScript for url: $url\nquery: $editable")
        )
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
