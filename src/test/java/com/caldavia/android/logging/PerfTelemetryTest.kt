package com.caldavia.android.logging

import com.caldavia.android.AppDriver
import com.caldavia.stubserver.SiteServerRule
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** §72: the direct-home perf sequence, sent once a page has turned log_app_perf_event on. */
@RunWith(RobolectricTestRunner::class)
class PerfTelemetryTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
    }

    /** Sorted: the logs are posted concurrently. */
    private fun events() = site.server().actions("log_app_perf_event")
        .map { it.data.getAsJsonObject("data").get("event_name").asString }.sorted()

    @Test
    fun theColdStartSequenceAndThePagesPerfEventsAreLogged() {
        val signup = AppDriver.launch()
        AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"setExperimentVariant",
            "data":{"experiment":"log_app_perf_event","variant":"true","timestamp":1}}""")
        AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"loginStateChanged","data":{"isLoggedIn":true}}""")
        val main = AppDriver.startNext()
        assertEquals(listOf("app_start", "system_cold_start"), AppDriver.await { events().takeIf { it.size >= 2 } })

        val logPerf = """{"messageName":"logPerfEvent","data":{"data":{"name":"feed_ready","timestampMs":%d}}}"""
        AppDriver.send(main, AppDriver.FEED, logPerf.format(System.currentTimeMillis()))
        AppDriver.send(main, AppDriver.FEED, logPerf.format(System.currentTimeMillis()))
        AppDriver.await { events().takeIf { it.size >= 3 } }
        assertEquals(listOf("app_start", "feed_ready", "system_cold_start"), events())
    }
}
