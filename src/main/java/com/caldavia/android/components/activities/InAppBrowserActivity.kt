package com.caldavia.android.components.activities

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.caldavia.android.Quora
import com.caldavia.android.R
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.model.ContainerUIState
import com.caldavia.android.pages.impl.PagesManager
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil

class InAppBrowserActivity : QBaseActivity() {
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_inapp_browser)
        pagesManager = PagesManager(this, null)

        webView = findViewById(R.id.in_app_webview)
        val webSettings = webView?.settings
        webSettings?.javaScriptEnabled = true
        webView?.setWebViewClient(InAppWebViewClient())

        val url = intent.getStringExtra("url")

        // With no "url" extra there is nothing to show, so the activity closes before loading
        // anything.
        if (url == null) {
            finish()
            return
        }

        webView?.loadUrl(url)
    }

    override val toastContainerStubId: Int get() {
        return R.id.actionview_toast_stub
    }

    override val toastContainerViewId: Int get() {
        return R.id.actionview_toast_container
    }

    override fun setContainerUIState(containerState: ContainerUIState, webViewController: QWebViewController) {
        // Container state changes are not supported here; the request is only logged
        QLog.e(this, "Received container state change request")
    }

    private inner class InAppWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(webview: WebView, url: String): Boolean {
            if (url.startsWith("q://")) {
                var success = false
                var token = ""
                if (url.startsWith("q://oauthSuccess")) {
                    success = true
                    // The token is everything from index 30 of the URL onward.
                    token = url.substring(30)
                }

                val data = Intent()
                data.action = "oauth"
                data.putExtra("success", success)
                data.putExtra("token", token)

                // Without an application context no broadcast is sent, but the activity still
                // finishes below.
                val context = Quora.getContext()
                if (context != null) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(data)
                }
                finish()
                return true
            }

            return false
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)
        }
    }

    companion object {
        val TAG = QUtil.makeTagName(InAppBrowserActivity::class.java)
    }
}
