/*
 * Builds LookupActivity from the extras a search launch passes and plays the lookup page's part
 * through AppDriver. Once the page reports ready, the test checks the input box and its hint.
 * Typing must reach the page as an addQuestionBarTextDidChange script call, and the clear button
 * must empty the field. A showAskToolbar message must show the ask bar carrying the page's button
 * text.
 */
package com.caldavia.android

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.caldavia.android.view.QEditText
import com.caldavia.stubserver.SiteServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The first generation's search-and-ask screen, started as QBaseActivity.launchSearch starts it. */
@RunWith(RobolectricTestRunner::class)
class FirstGenerationLookupTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
        const val LOOKUP = "https://www.caldavia.com/api/mobile_app_lookup_bar"
    }

    @Test
    fun theLookupScreenShowsItsBarAndHandsTheTypedTextToItsPage() {
        val intent = Intent(RuntimeEnvironment.getApplication(), LookupActivity::class.java)
            .putExtra("sourceUrl", "/What-is-a-caldera").putExtra("url", "/api/mobile_app_lookup_bar")
            .putExtra("placeholderText", "Search or ask")
        val screen = Robolectric.buildActivity(LookupActivity::class.java, intent).setup().get()
        // AppDriver.page fails here unless a WebView has already loaded the lookup URL built from
        // the url extra.
        val page = AppDriver.page(screen, LOOKUP)
        AppDriver.send(screen, LOOKUP, """{"messageName":"PageReady","data":{"windowId":"w1"}}""")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.lookup_input_box).visibility)
        val input = screen.findViewById<QEditText>(R.id.lookup_edittext)
        assertEquals("Search or ask", input.hint.toString())

        input.setText("How do calderas form")
        // No looper idle runs between setText and this check, so the page must be told
        // synchronously; the evaluated script also serves as the failure message.
        assertTrue(shadowOf(page).lastEvaluatedJavascript,
            shadowOf(page).lastEvaluatedJavascript.contains("'addQuestionBarTextDidChange', {\"text\":\"How do calderas form\"}"))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.clear_button).visibility)
        screen.findViewById<View>(R.id.clear_button).performClick()
        assertEquals("", input.text.toString())

        AppDriver.send(screen, LOOKUP, """{"messageName":"showAskToolbar","data":{"buttonText":"Add Question","isSubmit":true}}""")
        // The bar may appear through posted work, so await runs the looper until it is visible,
        // for up to 10 s; the result goes unchecked, so a timeout is caught only by the
        // button-text assertion.
        AppDriver.await { screen.findViewById<View>(R.id.ask_bar_wrapper).takeIf { it.visibility == View.VISIBLE } }
        assertEquals("Add Question", screen.findViewById<TextView>(R.id.ask_button).text.toString())
    }
}
