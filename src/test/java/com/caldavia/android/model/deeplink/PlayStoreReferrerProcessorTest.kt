/*
 * Sets the Play install referrer through a system property before the first signed-in launch, then
 * waits for the referral action the app posts and for the tab-switch intent that opens the
 * referrer's link. The property is cleared after the test so it cannot reach a later launch.
 */
package com.caldavia.android.model.deeplink

import com.caldavia.android.AppDriver
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.stubserver.SiteServerRule
import com.android.installreferrer.api.InstallReferrerClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The store's install referrer is read on the first launch (a class of its own: a new install). */
@RunWith(RobolectricTestRunner::class)
class PlayStoreReferrerProcessorTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
    }

    @After
    fun noReferrer() {
        System.clearProperty(InstallReferrerClient.REFERRER_PROPERTY)
    }

    @Test
    fun theInstallReferrerIsLoggedAndItsLinkOpensOnceSignedIn() {
        System.setProperty(InstallReferrerClient.REFERRER_PROPERTY,
            "utm_source=mail&qurl=https%3A%2F%2Fwww.caldavia.com%2Fspaces")
        val main = AppDriver.launchSignedIn()
        val log = AppDriver.await { site.server().actions("log_play_store_referral").firstOrNull() }!!.data
        assertEquals("https://www.caldavia.com/spaces", log.get("launch_url").asString)
        assertEquals("mail", log.getAsJsonObject("logging_data").get("utm_source").asString)
        // Polled rather than read at once, since the link opens only after the sign-in completes.
        val open = AppDriver.await { shadowOf(main).nextStartedActivity }!!
        assertEquals(QuoraActivity.ACTION_DEEP_LINK_SWITCH_TAB to "https://www.caldavia.com/spaces", open.action to open.getStringExtra("url"))
    }
}
