/*
 * Sends product-monitor events to one endpoint as JSON holding the metric name, optional string
 * splits and optional extra info. Public helpers build those parts and pass them to the private
 * log, which picks QLogTools.log's third argument. Events that pass usePersistence always send
 * true. Otherwise only API errors, network status and pull-to-refresh send true, and only while
 * NetworkMonitor reports no connection. URL-based events skip "about:blank" pages and add any
 * other URL to extra info.
 */
package com.caldavia.android.logging.product_monitor

import com.caldavia.android.logging.API
import com.caldavia.android.logging.QLogTools
import com.caldavia.android.networking.NetworkMonitor
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QUtil
import java.util.Date

object QProductMonitor {
    val TAG = QUtil.makeTagName(QProductMonitor::class.java)

    fun logApiError() = log(Metric.API_ERROR)

    fun logWebViewPageReady(url: String?) = log(Metric.WEB_VIEW_PAGE_READY, url)

    fun logWebViewPageReadyTimeout(url: String?) = log(Metric.WEB_VIEW_PAGE_READY_TIMEOUT, url)

    fun logWebViewCloudflareChallenge(url: String?) = log(Metric.WEB_VIEW_CLOUDFLARE_CHALLENGE, url)

    fun logWebViewCloudflareChallengeFlagLeak(url: String?) = log(Metric.WEB_VIEW_CLOUDFLARE_CHALLENGE_FLAG_LEAK, url)

    fun logWebViewDidFinishLoad(url: String?) = log(Metric.WEB_VIEW_DID_FINISH_LOAD, url)

    fun logWebViewDidFailLoadWithError(url: String?) = log(Metric.WEB_VIEW_DID_FAIL_LOAD_WITH_ERROR, url)

    fun logPullToRefreshFinish(success: Boolean, pullToRefreshDuration: Long) {
        val additionalSplits = AdditionalSplits()
        additionalSplits.put("success", success.toString())
        val extraInfo = QJSONObject()
        // event_time here is in milliseconds, while logWithEventTime reports microseconds.
        extraInfo.put("event_time", System.currentTimeMillis())
        extraInfo.put("refresh_duration", pullToRefreshDuration)
        log(
            Metric.PULL_TO_REFRESH,
            additionalSplits,
            extraInfo
        )
    }

    fun logConnectionState(appState: String, connected: String) {
        val additionalSplits = AdditionalSplits()
        additionalSplits.put("app_state", appState)
        additionalSplits.put("connected", connected)
        val extraInfo = QJSONObject()
        extraInfo.put("event_time", System.currentTimeMillis())
        log(
            Metric.NETWORK_STATUS,
            additionalSplits,
            extraInfo
        )
    }

    fun logWebViewRenderResponsive(responsive: Boolean, url: String?) {
        val splits = AdditionalSplits()
        // The Boolean is stored as a string because splits only hold string values.
        splits["responsive"] = responsive.toString()
        val extraInfo = QJSONObject()
        if (url != null) {
            extraInfo.put("url", url)
        }
        log(
            Metric.WEB_VIEW_RENDER_RESPONSIVE,
            splits,
            extraInfo
        )
    }

    fun logMobileAppForeground() = logWithEventTime(Metric.MOBILE_APP_FOREGROUND)

    fun logMobileAppBackground() = logWithEventTime(Metric.MOBILE_APP_BACKGROUND)

    private fun logWithEventTime(metric: Metric) {
        val extraInfo = QJSONObject()
        // Event time in microseconds
        extraInfo.put("event_time", Date().time * 1000.0)
        // These events take the persistence path no matter the network state.
        log(metric, null, extraInfo, true)
    }

    private fun canBeLoggedInNoNetwork(metric: Metric) = (metric == Metric.API_ERROR || metric == Metric.NETWORK_STATUS || metric == Metric.PULL_TO_REFRESH)

    private fun log(metric: Metric, additionalSplits: AdditionalSplits? = null, extraInfo: QJSONObject? = null, usePersistence: Boolean = false) {
        val jsonObject = QJSONObject()

        val splits = additionalSplits?.let {
            QJSONObject(it)
        }

        jsonObject.put("metric", metric.string)
        splits?.let { jsonObject.put("additional_splits", it) }
        extraInfo?.let { jsonObject.put("extra_info", it) }

        if (usePersistence) {
            QLogTools.log(API.PRODUCT_MONITOR_LOG, jsonObject, true)
        } else {
            // Example: a pull-to-refresh event while disconnected passes true, and the same event
            // while connected passes false.
            val mustBeLoggedInNoNetwork = canBeLoggedInNoNetwork(metric) && !NetworkMonitor.getInstance().isConnected
            QLogTools.log(API.PRODUCT_MONITOR_LOG, jsonObject, mustBeLoggedInNoNetwork)
        }
    }

    private fun log(metric: Metric, url: String?) {
        val extraInfo = QJSONObject()
        // The return inside let leaves this whole function, so an about:blank page is never
        // logged. A null URL is still logged, just with no url field.
        url?.let { if (it == "about:blank") return else extraInfo.put("url", it) }
        log(metric, additionalSplits = null, extraInfo = extraInfo, usePersistence = true)
    }

    /**
     * Values are strings; the map is wrapped in a QJSONObject under "additional_splits".
     */
    class AdditionalSplits : HashMap<String, String>()

    /**
     * The string is what gets sent as "metric".
     */
    enum class Metric(val string: String) {
        API_ERROR("api_error"),
        MOBILE_APP_FOREGROUND("mobile_app_foreground"),
        MOBILE_APP_BACKGROUND("mobile_app_background"),
        NETWORK_STATUS("network_status"),
        PULL_TO_REFRESH("pull_to_refresh"),
        WEB_VIEW_PAGE_READY("web_view_page_ready"),
        WEB_VIEW_PAGE_READY_TIMEOUT("web_view_page_ready_timeout"),
        WEB_VIEW_CLOUDFLARE_CHALLENGE("web_view_cloudflare_challenge"),
        WEB_VIEW_CLOUDFLARE_CHALLENGE_FLAG_LEAK("web_view_cloudflare_challenge_flag_leak"),
        WEB_VIEW_RENDER_RESPONSIVE("web_view_render_responsive"),
        WEB_VIEW_DID_FINISH_LOAD("web_view_did_finish_load"),
        WEB_VIEW_DID_FAIL_LOAD_WITH_ERROR("web_view_did_fail_load_with_error")
    }
}
