/*
 * Measures JS round-trip latency: each touch-down on a registered web view sends a numbered
 * "performancePing" to its controller, and when onPingComplete receives that id back, the elapsed
 * milliseconds become a measurement. registerFragment must be called for a web view first;
 * otherwise its touches only log a warning.
 */
package com.caldavia.android.logging

import android.util.SparseArray
import android.util.SparseLongArray
import android.view.MotionEvent
import android.view.View
import com.caldavia.android.fragments.qwvf.QWebView
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.util.QLog
import java.lang.ref.WeakReference

class QJSPingLatencyLogger(helperCreatedCallback: QClientPerformanceLogger.HelperCreated,
                           newMeasurementCallback: QClientPerformanceLogger.NewMeasurement) :
    QClientPerformanceLoggingHelper(helperCreatedCallback, newMeasurementCallback), QWebView.OnTouchEventListener {

  companion object {
    private const val JS_PING_LATENCY_MAX_VALUE = 2000
    private const val JS_PING_LATENCY_KEY = "js_ping_latency"
  }

  override fun getMaxValue() = JS_PING_LATENCY_MAX_VALUE
  override fun getLoggingKey() = JS_PING_LATENCY_KEY

  // Send times keyed by ping id, so pings from different fragments don't mix up.
  private val sentPings = SparseLongArray()
  /**
   * Rises by one per ping sent, so each outstanding ping has its own key.
   */
  private var nextId = 0

  // Maps webview hash codes to their controllers, held through weak references
  // so a destroyed controller isn't kept alive.
  private val webviewHashToFragment = SparseArray<WeakReference<QWebViewController>>()

  override fun onTouchEvent(e: MotionEvent?, webview: View?) {
    if (e?.action == MotionEvent.ACTION_DOWN) {
      pingJS(webview)
    }
  }

  fun onPingComplete(response: Int) {
    // Unknown or already completed ids are ignored, so a repeated response is counted once.
    if (sentPings.indexOfKey(response) < 0) return

    val pingStart = sentPings[response]
    val latency = (System.currentTimeMillis() - pingStart).toInt()
    sentPings.delete(response)
    addMeasurement(latency)
  }

  fun registerFragment(qwvc: QWebViewController) {
    qwvc.webview?.let {
      webviewHashToFragment.put(it.hashCode(), WeakReference(qwvc))
      qwvc.webview?.registerOnTouchEventListener(this)
    }
  }

  private fun pingJS(webView: View?) {
    // A controller that has been garbage-collected yields null here and is handled like an
    // unregistered view.
    val qwvc = webviewHashToFragment[webView?.hashCode() ?: 0]?.get()
    if (qwvc == null) {
      QLog.w("QChargingStatusWorker", "Warning: no fragment registered for webview")
      return
    }

    // If JS can't run yet, no ping is stored and no id is used.
    if (!qwvc.isReadyToExecuteJS()) return

    sentPings.put(nextId, System.currentTimeMillis())
    qwvc.sendMessageToJavaScript("performancePing", nextId.toString())
    nextId++
  }
}
