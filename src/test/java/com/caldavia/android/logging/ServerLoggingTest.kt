/*
 * Drives a signed-in app against a stub site server and checks what it logs there. The covered
 * cases are offline queuing and later delivery, attribution logging, the heartbeat, charging
 * changes, network status, render-process responsiveness, reading time, tab presses and page-load
 * errors. Tests provoke the app through Robolectric shadows (connectivity callbacks, the main
 * looper's clock, sticky broadcasts, the page's WebViewClient) or through bridge messages sent via
 * AppDriver. They then poll the server's recorded actions with AppDriver.await. Some checks read
 * QKeyValueStore directly for state kept for a later send or the next run.
 */
package com.caldavia.android.logging

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.BatteryManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebViewClient
import androidx.test.platform.app.InstrumentationRegistry
import com.caldavia.android.AppDriver
import com.caldavia.android.R
import com.caldavia.android.fragments.qwvf.QWebViewRenderProcessClient
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.stubserver.SiteServerRule
import com.kochava.base.Tracker
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

/** What the running app logs to the server. */
@RunWith(RobolectricTestRunner::class)
class ServerLoggingTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
    }

    /**
     * Advances the paused main looper's clock by the given seconds, running the delayed tasks that
     * come due in that span.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Wraps the name and JSON data in the bridge envelope and sends it as if from the feed page;
     * data defaults to an empty object.
     */
    private fun send(main: android.app.Activity, name: String, data: String = "{}") =
        AppDriver.send(main, AppDriver.FEED, """{"messageName":"$name","data":$data}""")

    @Test
    fun aLogMadeOfflineIsKeptAndSentWhenTheConnectionReturns() {
        val main = AppDriver.launchSignedIn()
        val cm = shadowOf(main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val network = ShadowNetwork.newInstance(7)
        // The active network is marked disconnected before the loss callback runs, so anything
        // that queries the connection at that moment sees none.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        val before = site.server().actions("product_monitor_log").size
        cm.networkCallbacks.forEach { it.onLost(network) }
        // While offline, the log is stored under pending_api_call instead of being posted; await
        // returns once that array exists.
        assertTrue(AppDriver.await { QKeyValueStore.getJSONArray("pending_api_call") } != null)
        assertEquals(before, site.server().actions("product_monitor_log").size)

        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Back online, the queued log goes out; it is recognised by its connected split of
        // "false", recorded while the network was lost.
        cm.networkCallbacks.forEach { it.onAvailable(network) }
        val sent = AppDriver.await { site.server().actions("product_monitor_log")
            .firstOrNull { it.data.getAsJsonObject("additional_splits")?.get("connected")?.asString == "false" } }!!
        // The queued entry is the network_status metric.
        assertEquals("network_status", sent.data.get("metric").asString)
    }

    @Test
    fun withKochavaTurnedOnTheInstallsAttributionIsLoggedAndItsSnapchatLinkKept() {
        // The attribution JSON reaches the tracker through a system property; the finally block
        // clears it so later tests in the same JVM do not see it.
        System.setProperty(Tracker.ATTRIBUTION_PROPERTY,
            """{"campaign":"Snapchat","network_id":"n1","original_request":[{"ad_name":"/topic/Geysers"}],"other":"x"}""")
        try {
            val main = AppDriver.launchSignedIn()
            send(main, "PageReady")
            // The attribution log is awaited only after should_initialize_kochava is switched on.
            send(main, "setExperimentVariant", """{"experiment":"should_initialize_kochava","variant":"true","timestamp":1}""")
            val log = AppDriver.await { site.server().actions("log_kochava_install_attribution").firstOrNull() }!!
            // Exactly these keys are sent: the "other" field of the attribution is dropped and
            // "action" is added.
            assertEquals(setOf("action", "campaign", "network_id", "original_request"), log.data.keySet())
            // The ad_name inside original_request is kept as the deferred deep link.
            assertEquals("/topic/Geysers", QDeferredDeepLinkHelper.getDeepLink()!!.getString("link"))
        } finally {
            System.clearProperty(Tracker.ATTRIBUTION_PROPERTY)
        }
    }

    @Test
    fun theMainScreenSendsAHeartbeat() {
        AppDriver.launchSignedIn()
        // Thirty seconds of looper time pass before the heartbeat is awaited.
        idleFor(30)
        val beat = AppDriver.await { site.server().actions("log_background_fetch").firstOrNull() }!!
        assertTrue(beat.data.has("push_notifications_enabled"))
    }

    @Test
    fun theChargingStateIsLoggedWhenItChanges() {
        val main = AppDriver.launchSignedIn()
        main.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        // Thirty-two seconds of looper time let the delayed charging log come due.
        idleFor(32)
        val log = AppDriver.await { site.server().actions("log_device_charging_status_changed").firstOrNull() }!!
        assertTrue(log.data.get("is_charging").asBoolean)
    }

    @Test
    fun theProductMonitorLogsTheConnectionWhenAScreenStarts() {
        AppDriver.launchSignedIn()
        val log = AppDriver.await { site.server().actions("product_monitor_log")
            .firstOrNull { it.data.get("metric").asString == "network_status" } }!!
        // Right after a signed-in start the connected split is the string "true".
        assertEquals("true", log.data.getAsJsonObject("additional_splits").get("connected").asString)
    }

    @Test
    fun theProductMonitorLogsAnUnresponsiveRenderProcessAsNotResponsiveAndItsRecoveryAsResponsive() {
        val web = AppDriver.page(AppDriver.launchSignedIn(), AppDriver.FEED)
        // Robolectric's WebView keeps no render process client, so the one the app sets on its pages is called.
        val responsive = { i: Int -> AppDriver.await { site.server().actions("product_monitor_log")
            .filter { it.data.get("metric").asString == "web_view_render_responsive" }.getOrNull(i) }!!
            .data.getAsJsonObject("additional_splits").get("responsive").asString }
        // The client is called directly with a null renderer; responsive(0) waits for the first
        // web_view_render_responsive log, and getOrNull keeps polling until that index exists.
        QWebViewRenderProcessClient.onRenderProcessUnresponsive(web, null)
        assertEquals("false", responsive(0))
        QWebViewRenderProcessClient.onRenderProcessResponsive(web, null)
        // The recovery is the second log of that metric, in posting order.
        assertEquals("true", responsive(1))
    }

    @Test
    fun readingTimeOfAModalIsLoggedWhenItClosesAndTabPressesAreLogged() {
        val main = AppDriver.launchSignedIn()
        send(main, "PageReady")
        // Timing starts for story s1; opening a URL and then pressing back closes the modal, which
        // posts log_reading_time with s1 inside passed_data.
        send(main, "startReadingTimeLogging", """{"story":"s1"}""")
        send(main, "openURL", """{"url":"https://www.caldavia.com/q/1"}""")
        main.onBackPressed()
        AppDriver.idle()
        val reading = AppDriver.await { site.server().actions("log_reading_time").firstOrNull() }!!
        assertTrue(reading.data.get("passed_data").asString.contains("s1"))

        // Clicks the second view inside the first child of tab_bar_tabs; only the presence of a
        // tab name in the log is checked.
        main.findViewById<ViewGroup>(R.id.tab_bar_tabs).let { (it.getChildAt(0) as ViewGroup).getChildAt(1) }.performClick()
        val press = AppDriver.await { site.server().actions("bottombar_tab_press").firstOrNull() }!!
        assertTrue(press.data.has("bottombar_tab_name"))
    }

    @Test
    fun aPageLoadErrorIsReportedAndKeptForTheNextRunsSessionReport() {
        val main = AppDriver.launchSignedIn()
        // A fresh launch reports zero error pages for the previous session.
        assertEquals(0, AppDriver.await { site.server().actions("log_app_session_error_info").firstOrNull() }!!
            .data.get("error_page_count").asInt)
        val web = AppDriver.page(main, AppDriver.FEED)
        @Suppress("DEPRECATION")
        shadowOf(web).webViewClient.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", AppDriver.FEED)
        val error = AppDriver.await { site.server().actions("log_mobile_app_errors").firstOrNull() }!!
            .data.getAsJsonArray("errors")[0].asJsonObject
        assertEquals(AppDriver.FEED, error.get("url").asString)
        // The WebView error code is sent in the http_error_code field.
        assertEquals(WebViewClient.ERROR_HOST_LOOKUP, error.get("http_error_code").asInt)

        // Pausing the screen while it shows the error page, then ten seconds of looper time, store
        // the values the next run's session report reads: one error page and an exit on an error
        // page.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main)
        idleFor(10)
        assertEquals(1, QKeyValueStore.getInteger("lastSessionErrorPageCount"))
        assertEquals(true, QKeyValueStore.getBoolean("lastSessionExitOnErrorPage"))
    }
}
