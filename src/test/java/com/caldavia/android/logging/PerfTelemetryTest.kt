/*
 * Checks which performance actions the app posts to a stub site server. The first test turns on
 * the log_app_perf_event experiment and signs in, then expects the three cold-start event names
 * and a single feed_ready entry after two identical page events. The second test launches signed
 * in and expects the sign-in speed, both product monitor page-load metrics and the tab page's load
 * time. Each check polls the server's recorded actions with AppDriver.await until enough have
 * arrived, then reads names out of the posted JSON.
 */
package com.caldavia.android.logging

import com.caldavia.android.AppDriver
import com.caldavia.stubserver.SiteServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's timings and the page loads it reports to the server. */
@RunWith(RobolectricTestRunner::class)
class PerfTelemetryTest {
    /**
     * One server rule is shared by every test in the class.
     */
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
    }

    /** Sorted: the logs are posted concurrently. */
    private fun events() = site.server().actions("log_app_perf_event")
        .map { it.data.getAsJsonObject("data").get("event_name").asString }.sorted()

    @Test
    fun theColdStartSequenceAndThePagesPerfEventsAreLogged() {
        val signup = AppDriver.launch()
        // The experiment named after the perf action is turned on from the signup screen before
        // the login message that leads on to the main screen.
        AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"setExperimentVariant",
            "data":{"experiment":"log_app_perf_event","variant":"true","timestamp":1}}""")
        AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"loginStateChanged","data":{"isLoggedIn":true}}""")
        val main = AppDriver.startNext()
        // The list is sorted, so the order of the concurrent posts does not matter; takeIf yields
        // null until three names exist, which keeps await polling.
        assertEquals(listOf("app_start", "quora_cold_start", "system_cold_start"),
            AppDriver.await { events().takeIf { it.size >= 3 } })

        // %d takes the current time in milliseconds; the same template serves both sends.
        val logPerf = """{"messageName":"logPerfEvent","data":{"data":{"name":"feed_ready","timestampMs":%d}}}"""
        AppDriver.send(main, AppDriver.FEED, logPerf.format(System.currentTimeMillis()))
        AppDriver.send(main, AppDriver.FEED, logPerf.format(System.currentTimeMillis()))
        // After this wait events() is read again, so any extra action posted by then fails the
        // exact-list check.
        AppDriver.await { events().takeIf { it.size >= 4 } }
        assertEquals(listOf("app_start", "feed_ready", "quora_cold_start", "system_cold_start"), events())
    }

    @Test
    fun theSignInTimeIsLoggedOnTheFirstPageShowAndThePageLoadGoesToTheProductMonitor() {
        val main = AppDriver.launchSignedIn()
        // The signed-in launch alone produces the login_speed metric.
        assertEquals("login_speed", AppDriver.await { site.server().actions("log_mobile_app_speed").firstOrNull() }!!
            .data.get("metric").asString)

        val web = AppDriver.page(main, AppDriver.FEED)
        // Calls the WebViewClient the app set on the feed page as if the page had finished
        // loading; together with PageReady this should give both monitor metrics.
        shadowOf(web).webViewClient.onPageFinished(web, AppDriver.FEED)
        AppDriver.send(main, AppDriver.FEED, """{"messageName":"PageReady","data":{}}""")
        // containsAll allows other metrics to appear alongside the two; await repeats until both
        // are present.
        assertNotNull(AppDriver.await { site.server().actions("product_monitor_log").map { it.data.get("metric").asString }
            .takeIf { it.containsAll(listOf("web_view_did_finish_load", "web_view_page_ready")) } })
        // The feed is a tab's page, whose load time is sent unsampled.
        assertNotNull(AppDriver.await { site.server().actions("log_mobile_app2_perf")
            .firstOrNull { it.data.get("measurement").asString == "tab_page_did_finish_load" } })
    }
}
