/*
 * Declares the callback type that message handlers implement; it receives a JSON payload and a
 * QWebViewController.
 */
package com.caldavia.android.messages

import com.caldavia.android.fragments.qwvf.QWebViewController

import org.json.JSONException
import org.json.JSONObject

fun interface IMessageHandlerCallback {
    @Throws(JSONException::class)
    fun handle(data: JSONObject, webViewController: QWebViewController)
}
