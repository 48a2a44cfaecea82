/*
 * Drives LookupActivity. Typed text reaches the lookup page as a JavaScript event once the main
 * looper is advanced, and a page message opens the ask toolbar, whose button submits the question
 * through the page. A second test builds and destroys one screen, then builds another. A theme
 * update from the new screen's page must replace only the open screen's lookup bar background.
 */
package com.caldavia.android.components.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.caldavia.android.AppDriver
import com.caldavia.android.R
import com.caldavia.stubserver.SiteServerRule
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LookupActivityTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
        /**
         * The lookup page, which the screen loads and which sends the messages below.
         */
        const val LOOKUP = "https://www.caldavia.com/api/mobile_app_lookup_bar"
    }

    @Test
    fun typedTextGoesToTheLookupPageAndTheAskToolbarPostsTheQuestion() {
        val intent = Intent(RuntimeEnvironment.getApplication(), LookupActivity::class.java)
            .putExtra("sourceUrl", "/What-is-a-caldera")
        val lookup = Robolectric.buildActivity(LookupActivity::class.java, intent).setup().get()
        val page = AppDriver.page(lookup, LOOKUP)
        AppDriver.send(lookup, LOOKUP, """{"messageName":"PageReady","data":{}}""")
        assertEquals(View.VISIBLE, lookup.findViewById<View>(R.id.lookup_bar).visibility)
        // The title view gives way to the lookup bar.
        assertEquals(View.GONE, lookup.findViewById<View>(R.id.titleView).visibility)

        val input = lookup.findViewById<EditText>(R.id.lookup_edittext)
        input.setText("How do calderas form?")
        // The text is not forwarded immediately. Advancing the main looper 600 ms lets the delayed
        // forwarding run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(shadowOf(page).lastEvaluatedJavascript,
            shadowOf(page).lastEvaluatedJavascript.contains("'addQuestionBarTextDidChange', {\"text\":\"How do calderas form?\"}"))
        // The clear button appears once there is text.
        assertEquals(View.VISIBLE, lookup.findViewById<View>(R.id.clear_button).visibility)

        // The page asks for the ask toolbar in submit mode.
        AppDriver.send(lookup, LOOKUP, """{"messageName":"showAskToolbar","data":{"text":"","buttonText":"Add Question",
            "isSubmit":true,"anonToggleText":"Ask anonymously"}}""")
        // Advancing 300 ms lets the ask toolbar come into view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val askBar = lookup.findViewById<View>(R.id.ask_bar_wrapper)
        assertEquals(View.VISIBLE, askBar.visibility)
        val ask = askBar.findViewById<Button>(R.id.ask_button)
        assertEquals("Add Question", ask.text.toString())
        // The anonymity button shows because the page supplied anonToggleText.
        assertEquals(View.VISIBLE, askBar.findViewById<View>(R.id.inline_anon_button).visibility)

        ask.performClick()
        // Submitting goes to the page as an addQuestionSubmit event rather than straight to the
        // server.
        val sent = shadowOf(page).lastEvaluatedJavascript
        assertTrue(sent, sent.contains("'addQuestionSubmit', {") && sent.contains("\"question_text\":\"How do calderas form?\"")
            && sent.contains("\"source_path\":\"\\/What-is-a-caldera\""))
        assertFalse(ask.isEnabled) // no second submit until the text changes
        // The page was ready, so a changed question can be submitted again.
        input.setText("How do calderas form and erupt?")
        assertTrue(ask.isEnabled)
    }

    @Test
    fun aClosedLookupScreenIsNoLongerRethemedByAThemeUpdate() {
        val intent = Intent(RuntimeEnvironment.getApplication(), LookupActivity::class.java)
        // The controller is kept so the lifecycle can be driven through destroy.
        val closed = Robolectric.buildActivity(LookupActivity::class.java, intent).setup()
        val closedBar = closed.get().findViewById<View>(R.id.lookup_bar)
        // The reference to the old background lets the test see later whether it was swapped.
        val closedBackground = closedBar.background
        closed.pause().stop().destroy()

        // The lookup screen opened again: its page sends a theme update, which re-themes it.
        val open = Robolectric.buildActivity(LookupActivity::class.java, intent).setup().get()
        // The open screen's background is taken before the update, to compare against after it.
        val openBackground = open.findViewById<View>(R.id.lookup_bar).background
        AppDriver.send(open, LOOKUP, """{"messageName":"updateTheme","data":{"theme":"light"}}""")
        // The update replaces the open bar's background with a new drawable.
        assertNotSame(openBackground, open.findViewById<View>(R.id.lookup_bar).background)
        // The destroyed screen's bar must keep its original background object.
        assertSame("the closed screen's lookup bar was re-themed", closedBackground, closedBar.background)
    }
}
