package com.caldavia.android.fragments.qwvf

import android.webkit.WebView
import android.webkit.WebViewRenderProcess
import android.webkit.WebViewRenderProcessClient
import com.caldavia.android.logging.QDropOffLogger
import com.caldavia.android.logging.product_monitor.QProductMonitor

/**
 * WebViewRenderProcessClient that logs when a WebView's render process becomes unresponsive or
 * responsive again.
 */
internal object QWebViewRenderProcessClient : WebViewRenderProcessClient() {
  /**
   * Unresponsiveness also records a drop-off event. The responsive callback only logs to the
   * product monitor.
   */
  override fun onRenderProcessUnresponsive(webView: WebView, renderProcess: WebViewRenderProcess?) {
    QProductMonitor.logWebViewRenderResponsive(false, webView.url)
    QDropOffLogger.recordDirectHomeEvent("render_process_unresponsive")
  }

  override fun onRenderProcessResponsive(webView: WebView, renderProcess: WebViewRenderProcess?) {
    QProductMonitor.logWebViewRenderResponsive(true, webView.url)
  }
}
