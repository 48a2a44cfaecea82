/*
 * Drives the feed page's bridge messages in a signed-in main activity and checks where each opened
 * page ends up: pushed over the feed, started as another activity, shown as an overlay, or shown
 * in the image viewer. send wraps a message name and its data into the JSON envelope that
 * AppDriver.send delivers as coming from the page at url. shownPages lists the last loaded URL of
 * each visible web view, and nextStarted pops the next intent the application started. Each test
 * first assigns main, because every helper reads it.
 */
package com.caldavia.android.messages.callbacks

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.caldavia.android.AppDriver
import com.caldavia.android.AppDriver.FEED
import com.caldavia.android.R
import com.caldavia.android.components.activities.ActionBarContentActivity
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.controls.QNavBar
import com.caldavia.stubserver.SiteServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Pages the feed page opens: openURL by target, action-view pages and their dismissal, images. */
@RunWith(RobolectricTestRunner::class)
class OpenUrlMessageTest {
    companion object {
        /**
         * The class rule starts the site server before the first test of the class and stops it
         * after the last one, so recorded requests from earlier tests stay visible through
         * site.server().
         */
        @ClassRule @JvmField val site = SiteServerRule()
        const val Q1 = "https://www.caldavia.com/What-is-a-caldera"
    }

    /**
     * Assigned at the start of each test; calling a helper before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: QuoraActivity

    /**
     * data is spliced in as raw text, so it must already be a JSON value: send(Q1, "dismiss",
     * "{}") delivers {"messageName":"dismiss","data":{}}.
     */
    private fun send(url: String, name: String, data: String) =
        AppDriver.send(main, url, """{"messageName":"$name","data":$data}""")

    /**
     * The isShown filter lets the tests tell a feed covered by another page from a feed on screen,
     * even though both web views stay in the view tree.
     */
    private fun shownPages(): List<String?> = AppDriver.webViews(main.window.decorView)
        .filter { it.isShown }.map { shadowOf(it).lastLoadedUrl }

    /**
     * The shadow's queue is consumed as it is read, so each call returns the next start, or null
     * once none is left.
     */
    private fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun openUrlInTheTabPushesThePageOverTheFeed() {
        main = AppDriver.launchSignedIn()
        send(FEED, "openURL", """{"url":"$Q1"}""")
        // The list itself is the failure message, so a failing run prints which pages were
        // visible.
        assertTrue(shownPages().toString(), Q1 in shownPages() && FEED !in shownPages())
        // The pushed page has a nav bar of its own, whose back button goes back to the feed.
        val page = AppDriver.webViews(main.window.decorView).first { shadowOf(it).lastLoadedUrl == Q1 }
        // Walks up from the page's web view through its ancestors and takes the first one that
        // holds a nav bar with that id; firstNotNullOf throws if no ancestor has one.
        val navBar = generateSequence(page.parent) { it.parent }.filterIsInstance<View>()
            .firstNotNullOf { it.findViewById<QNavBar>(R.id.q_navbar_wvf) }
        assertTrue(navBar.isShown)
        navBar.findViewById<View>(R.id.backButton).performClick()
        AppDriver.idle()
        assertTrue(shownPages().toString(), FEED in shownPages())
    }

    @Test
    fun openUrlTargetsMainExternalAndBrowserLeaveTheTab() {
        main = AppDriver.launchSignedIn()
        send(FEED, "openURL", """{"url":"$Q1","target":"main"}""")
        // The main target starts ActionBarContentActivity with the absolute URL in its "url"
        // extra; the !! fails the test if nothing was started.
        val content = nextStarted()!!
        assertEquals(ActionBarContentActivity::class.java.name, content.component!!.className)
        assertEquals(Q1, content.getStringExtra("url"))

        Thread.sleep(600) // one page open per half second
        send(FEED, "openURL", """{"url":"/about","target":"external"}""")
        val external = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, external.action)
        // The relative "/about" comes out resolved against the site's base URL.
        assertEquals("https://www.caldavia.com/about", external.dataString)
        // The external target pins the view intent to that browser package.
        assertEquals("com.android.chrome", external.`package`)

        Thread.sleep(600)
        send(FEED, "openURL", """{"url":"/about","target":"browser"}""")
        val tab = nextStarted()!!
        assertEquals("https://www.caldavia.com/about", tab.dataString)
        // The browser target builds a Custom Tabs intent, which is recognised here by its session
        // extra.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
    }

    @Test
    fun anExternalUrlNoAppOpensLeavesLaterOpensWorking() {
        main = AppDriver.launchSignedIn()
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException instead of being recorded, so this test checks that a failed
        // external open does not block the main-target open that follows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true) // no app takes nosuchscheme:
        send(FEED, "openURL", """{"url":"nosuchscheme://x","target":"external"}""")
        Thread.sleep(600) // one page open per half second
        send(FEED, "openURL", """{"url":"$Q1","target":"main"}""")
        assertEquals(Q1, nextStarted()?.getStringExtra("url"))
    }

    @Test
    fun showActionViewOpensAnOverlayPageThatDismissCloses() {
        main = AppDriver.launchSignedIn()
        send(FEED, "showActionView", """{"url":"$Q1"}""")
        assertTrue(shownPages().toString(), Q1 in shownPages())
        send(Q1, "dismiss", "{}")
        // The lambda returns null while the page is still shown, so the test waits until the
        // overlay is gone before it asserts.
        AppDriver.await { if (Q1 !in shownPages()) true else null }
        assertTrue(shownPages().toString(), Q1 !in shownPages() && FEED in shownPages())
    }

    /**
     * Gives the last script the app evaluated in the web view that loaded url; the tests look in
     * it for the message the app sent back to that page.
     */
    private fun js(url: String) = shadowOf(AppDriver.page(main, url)).lastEvaluatedJavascript

    @Test
    fun backInAFullScreenEditorWithChangesAsksAndTheChosenButtonReachesThePage() {
        main = AppDriver.launchSignedIn()
        send(FEED, "showActionView", """{"url":"$Q1"}""")
        // PageReady, then an editor with a draft and a saved text, give the page unsaved changes,
        // so that back opens the menu sheet instead of leaving.
        send(Q1, "PageReady", "{}")
        send(Q1, "setupEditor", """{"hasDraft":true}""")
        send(Q1, "saveState", """{"value":{"text":"a draft"}}""")
        main.onBackPressed()
        AppDriver.idle()
        // clear draft, save draft, keep editing
        main.findViewById<ViewGroup>(R.id.menu_sheet_button_list).getChildAt(1).performClick()
        assertTrue(js(Q1), js(Q1).contains("'qtextNativeSaveDraft'"))
    }

    @Test
    fun anActionViewPageShowsTheAskBarItAsksForAndItsButtonAnswersThePage() {
        main = AppDriver.launchSignedIn()
        // A tab page has no ask bar: its request is dropped, and the next one still runs.
        send(FEED, "showAskToolbar", """{"buttonText":"Ask"}""")
        send(FEED, "showActionView", """{"url":"$Q1"}""")
        send(Q1, "PageReady", "{}")
        // Sent straight to the overlay page's web view, rather than through the helper, which
        // addresses the page by URL.
        AppDriver.send(AppDriver.page(main, Q1), "showAskToolbar", """{"buttonText":"Ask","anonToggleText":"Anonymously"}""", null)
        val askBar = main.findViewById<View>(R.id.ask_bar_wrapper)
        assertTrue(askBar.isShown)
        val ask = askBar.findViewById<TextView>(R.id.ask_button)
        assertEquals("Ask", ask.text.toString())
        // Ticking the anonymous box before submitting is what turns is_anonymous to true in the
        // payload checked below.
        askBar.findViewById<CheckBox>(R.id.inline_anon_button).performClick()
        ask.performClick()
        assertTrue(js(Q1), js(Q1).contains("'askToolbarSubmit', {\"is_anonymous\":true}"))
    }

    @Test
    fun aPartHeightActionViewGrowsWithItsPageAndTellsItWhenFullScreen() {
        main = AppDriver.launchSignedIn()
        // The overlay opens 100 high; when the page then reports a height of 2000 it grows to full
        // screen and sends the page showingFullscreenActionView.
        send(FEED, "showActionView", """{"url":"$Q1","height":100}""")
        send(Q1, "PageReady", "{}")
        send(Q1, "setPageProperties", """{"height":2000}""")
        assertTrue(js(Q1), js(Q1).contains("'showingFullscreenActionView'"))
    }

    @Test
    fun openUrlImageViewerShowsTheImageFullScreen() {
        main = AppDriver.launchSignedIn()
        // position gives the image's rectangle on the page: left 0, top 100, 200 wide and 150
        // high.
        send(FEED, "openURL", """{"url":"https://www.caldavia.com/main-qimg-1.jpg","target":"image_viewer",
            "position":{"left":0,"top":100,"width":200,"height":150}}""")
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.image_viewer).visibility)
        val image = main.findViewById<ImageView>(R.id.image_viewer_image)
        // Waits for the drawable to load, and the next line confirms it came from the site
        // server's path.
        assertTrue(AppDriver.await { image.drawable } != null)
        assertTrue(site.server().pages().any { it.path == "/main-qimg-1.jpg" })
    }
}
