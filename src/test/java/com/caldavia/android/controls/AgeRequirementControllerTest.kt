/*
 * Checks that the age gate on the signed-in main screen follows the store's age answer, which the
 * test sets through the AgeSignalsManager system property. One test covers the whole flow. The
 * user first needs to verify. They then tap check again while the store shares a 13 to 15 range.
 * The user must stay kept out, and both checks must reach the stub site's log. The property is
 * cleared after each test, so later tests in the same JVM start with no answer.
 */
package com.caldavia.android.controls

import android.view.View
import android.widget.TextView
import com.caldavia.android.AppDriver
import com.caldavia.android.R
import com.caldavia.stubserver.SiteServerRule
import com.google.android.play.agesignals.AgeSignalsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The age gate, as the store answers for this device's user (a class of its own: the answer is cached). */
@RunWith(RobolectricTestRunner::class)
class AgeRequirementControllerTest {
    companion object {
        /**
         * One stub site server serves every test of the class, and its recorded actions are what
         * the log check reads.
         */
        @ClassRule @JvmField val site = SiteServerRule()
    }

    @After
    fun unset() {
        System.clearProperty(AgeSignalsManager.AGE_SIGNALS_PROPERTY)
    }

    @Test
    fun anUnverifiedUserIsSentToVerifyAndThenKeptOutAsAMinor() {
        // This is set before launch because the gate's first text already reflects the store's
        // answer.
        System.setProperty(AgeSignalsManager.AGE_SIGNALS_PROPERTY, "verification_required")
        val main = AppDriver.launchSignedIn()
        val text = main.findViewById<TextView>(R.id.age_requirement_text)
        assertEquals(main.getString(R.string.ageRequirementInfoVerifyAge), text.text)

        // The user verifies with the store, which now shares an age range of 13 to 15.
        System.setProperty(AgeSignalsManager.AGE_SIGNALS_PROPERTY, "shared:13-15")
        // Tapping check again asks the store once more, now with the shared range, and idle runs
        // the work this posts.
        main.findViewById<View>(R.id.age_requirement_check_again).performClick()
        AppDriver.idle()
        assertEquals(main.getString(R.string.ageRequirementInfo), text.text)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.age_requirement_still_required).visibility)
        // This polls until exactly two log actions have arrived; the !! fails the test if await
        // gives null.
        val logs = AppDriver.await { site.server().actions("log_age_signals_check").takeIf { it.size == 2 } }!!
        // Both checks are logged in order with allowed false: the first before verification, the
        // second with the minor range.
        assertEquals(listOf("verification_required" to false, "shared_minor" to false),
            logs.map { it.data["status"].asString to it.data.getAsJsonObject("extra_info")["allowed"].asBoolean })
    }
}
