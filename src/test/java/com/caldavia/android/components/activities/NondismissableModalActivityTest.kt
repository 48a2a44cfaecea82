/*
 * Opens NondismissableModalActivity over a signed-in app and checks three things: its back button
 * is hidden, a system back is ignored, and only the page's "dismiss" message closes it. Closing
 * starts QuoraActivity with the next URL. The test then builds that main screen from the recorded
 * intent and checks that it shows the next page.
 */
package com.caldavia.android.components.activities

import android.content.Intent
import android.view.View
import com.caldavia.android.AppDriver
import com.caldavia.android.R
import com.caldavia.stubserver.SiteServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NondismissableModalActivityTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
        const val PAGE = "https://www.caldavia.com/age_check"
        const val NEXT = "https://www.caldavia.com/What-is-a-caldera"
    }

    @Test
    fun onlyThePageDismissesItAndTheAppGoesOnToTheNextUrl() {
        AppDriver.launchSignedIn()
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, NondismissableModalActivity::class.java).putExtra("url", PAGE).putExtra("next_url", NEXT)
        val modal = Robolectric.buildActivity(NondismissableModalActivity::class.java, intent).setup().get()
        AppDriver.page(modal, PAGE)
        // No back button is offered.
        assertEquals(View.GONE, modal.findViewById<View>(R.id.backButton).visibility)

        modal.onBackPressed()
        // System back leaves the modal open.
        assertFalse(modal.isFinishing)

        AppDriver.send(modal, PAGE, """{"messageName":"dismiss","data":{}}""")
        assertTrue(modal.isFinishing)
        // Dismissing hands the next URL on to the main screen.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(QuoraActivity::class.java.name, next.component!!.className)
        assertEquals(NEXT, next.getStringExtra("next_url"))
        // The main screen opens the next page over its feed.
        val main = Robolectric.buildActivity(QuoraActivity::class.java, next).setup().get()
        // Idling lets the main screen open the next page before the check.
        AppDriver.idle()
        // The next page must be loaded in a visible web view.
        assertTrue(AppDriver.webViews(main.window.decorView).any { it.isShown && shadowOf(it).lastLoadedUrl == NEXT })
    }
}
