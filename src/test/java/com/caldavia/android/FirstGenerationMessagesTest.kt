/*
 * Tests how the older screens answer messages their pages send over the WebView bridge. Each test
 * builds a screen with start, which forces the intent's class to the activity class. It then plays
 * the page's part with send, which wraps a name and JSON data into the messageName/data form and
 * runs the main looper. Results are read from views, from the JavaScript last evaluated on a
 * WebView, from dialogs, and from started intents, which nextStarted takes one at a time from the
 * application's queue. finishOverlayLoads and views serve the tests that need overlay WebViews or
 * the whole view tree.
 */
package com.caldavia.android

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.caldavia.android.model.QCookies
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.view.BadgeView
import com.caldavia.stubserver.SiteServerRule
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** What the first generation's pages ask of their screens, through the bridge on their WebView. */
@RunWith(RobolectricTestRunner::class)
class FirstGenerationMessagesTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
        const val FEED = "https://www.caldavia.com/"
        const val ABOUT = "https://www.caldavia.com/about"
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * setClass replaces any component already in the intent, so tests may pass a bare Intent that
     * holds only extras.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get()

    private fun send(screen: Activity, url: String, name: String, data: String) =
        AppDriver.send(screen, url, """{"messageName":"$name","data":$data}""")

    /**
     * Each call removes the intent it returns, so a second call gives the following start, or null
     * when none is left.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun theOldMainScreensFeedSetsItsTabBadgesAndFeedPicker() {
        val main = start(QuoraActivity::class.java)
        send(main, FEED, "updateBadgeCount", """{"timestamp":1,"notifs":"3"}""")
        send(main, FEED, "updateBadgeCount", """{"timestamp":1,"notifs":"5"}""") // not newer: dropped
        // isShown requires the badge and all its ancestors to be visible and attached; await keeps
        // idling until at least one such badge exists.
        val badges = AppDriver.await { views(main.window.decorView).filterIsInstance<BadgeView>().filter { it.isShown }.takeIf { it.isNotEmpty() } }!!
        assertEquals(listOf("3"), badges.map { it.text.toString() })

        // Selecting the tab at index 2 must leave a WebView that has loaded the notifications URL,
        // because send finds the page by that URL.
        main.findViewById<com.google.android.material.tabs.TabLayout>(R.id.bottom_tabs).getTabAt(2)!!.select()
        AppDriver.idle()
        send(main, "https://www.caldavia.com/notifications", "setNavigationButton", """{"text":"Top Stories \u25be"}""")
        // The title is expected without that trailing character and the space before it.
        assertEquals("Top Stories", main.findViewById<View>(R.id.home_button_area).findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun theOldMainScreenStartsFromSavedFeedTabsWithoutIconsAndASiloColourItCantRead() {
        // The saved switcher data is written before the screen is built, so the screen starts from
        // stored data; the one silo's colour string is not a valid colour.
        QKeyValueStore.setJSONArray("switcher_/", JSONArray("""[{"text":"Top Stories","URL":"/"},{"text":"Answers","URL":"/answers"}]"""))
        QKeyValueStore.setJSONObject("silo_switcher", JSONObject(
            """{"visible":true,"text":"Language","silos":[{"language":"es","subdomain":"es","color":"notacolour","text":"Español"}]}"""))
        val main = start(QuoraActivity::class.java)
        // Tabs without icons show their names in custom_text views, one per saved entry, in saved
        // order.
        assertEquals(listOf("Top Stories", "Answers"),
            views(main.window.decorView).filter { it.id == R.id.custom_text }.map { (it as TextView).text.toString() })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.globe_tab).visibility)
        // Texts of at most two characters, such as a two-letter code, are dropped, and sorting
        // makes the order of the views irrelevant.
        assertEquals(listOf("Español", "Language"), views(main.findViewById(R.id.silo_switcher))
            .filterIsInstance<TextView>().map { it.text.toString() }.filter { it.length > 2 }.sorted())
        // The store outlives the test, so both keys are removed to keep later tests starting
        // without saved switchers.
        QKeyValueStore.remove("switcher_/")
        QKeyValueStore.remove("silo_switcher")
    }

    @Test
    fun dismissOnTheOldNondismissableScreenOpensTheOldMainScreenWhichOpensTheNextUrl() {
        val intent = Intent().putExtra("url", ABOUT).putExtra("next_url", "https://www.caldavia.com/What-is-a-caldera")
        val modal = start(NondismissableModalActivity::class.java, intent)
        send(modal, ABOUT, "dismiss", "{}")
        assertTrue(modal.isFinishing)
        val main = nextStarted()!!
        assertEquals(QuoraActivity::class.java.name, main.component!!.className)
        // The intent is built into an activity so that its own start-up runs and starts the
        // next_url page read by the following nextStarted.
        Robolectric.buildActivity(QuoraActivity::class.java, main).setup()
        val page = nextStarted()!!
        assertEquals(listOf(ActionBarContentActivity::class.java.name, "https://www.caldavia.com/What-is-a-caldera"),
            listOf(page.component!!.className, page.getStringExtra("url")))
    }

    @Test
    fun anOldPagesMessageWithoutDataReachesItsHandler() {
        val main = start(QuoraActivity::class.java)
        // The message carries no data key, so it is sent raw instead of through send, which always
        // adds one.
        AppDriver.send(main, FEED, """{"messageName":"finishQuoraActivities"}""")
        assertTrue(main.isFinishing)
    }

    @Test
    fun anOldPagesAlertShowsAndItsChosenButtonReachesThePage() {
        val screen = start(ActionBarContentActivity::class.java, Intent().putExtra("url", ABOUT))
        send(screen, ABOUT, "PageReady", """{"windowId":"w1"}""")
        send(screen, ABOUT, "showAlert", """{"title":"Report","message":"Report this answer?","otherButtonTitles":["Report"]}""")
        // getLatestDialog gives the last dialog shown; the cast fails if that dialog is not an
        // AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Report this answer?", dialog.findViewById<TextView>(R.id.message).text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).runOneTask() // the click, before the dialog's dismissal
        val js = shadowOf(AppDriver.page(screen, ABOUT)).lastEvaluatedJavascript
        // The positive button, the first of otherButtonTitles, is reported as buttonIndex 1.
        assertTrue(js, js.contains("'alertButtonClicked', {\"buttonIndex\":1}"))
    }

    @Test
    fun openUrlFromAnOldPageOpensItOnAnActionBarScreen() {
        val screen = start(ActionBarContentActivity::class.java, Intent().putExtra("url", ABOUT))
        send(screen, ABOUT, "openURL", """{"url":"/What-is-a-caldera","target":"action_bar"}""")
        val page = nextStarted()!!
        assertEquals(listOf(ActionBarContentActivity::class.java.name, "/What-is-a-caldera"),
            listOf(page.component!!.className, page.getStringExtra("url")))
    }

    @Test
    fun anOldReadyPagePingsZenteroAndItsServerCallIsAnsweredToItsCallback() {
        QCookies.setCookie("s", "session-1")
        val screen = start(ActionBarContentActivity::class.java, Intent().putExtra("url", ABOUT))
        send(screen, ABOUT, "PageReady", """{"windowId":"w1"}""")
        // webnodeServerCall uses the bridge's three-string form: the JSON with callbackId first,
        // then null for the second string.
        AppDriver.send(AppDriver.page(screen, ABOUT), "webnodeServerCall", """{"callbackId":"c1","vote":"up"}""", null)
        // The answer may come only after the server call returns, so the test polls until the last
        // evaluated script mentions the callback id c1.
        val js = AppDriver.await { shadowOf(AppDriver.page(screen, ABOUT)).lastEvaluatedJavascript?.takeIf { it.contains("c1") } }
        assertTrue(js, js!!.contains("\"vote\":\"up\"") && js.contains("\"result\":\"success\""))
        // The ping goes to a host outside the site; the first request whose host has that prefix
        // must have the /v2/mobile_ping path.
        assertTrue(AppDriver.await { site.server().pages().firstOrNull { it.host.startsWith("api.zentero.com") } }!!.path == "/v2/mobile_ping")
    }

    @Test
    fun anOldPagesReloadMessageLoadsItsPageAgain() {
        val screen = start(ActionBarContentActivity::class.java, Intent().putExtra("url", ABOUT))
        send(screen, ABOUT, "PageReady", """{"windowId":"w1"}""")
        // Loading about:blank moves lastLoadedUrl off ABOUT, so the assertion holds only if reload
        // loads ABOUT again; send now finds the page by about:blank.
        val page = AppDriver.page(screen, ABOUT).apply { loadUrl("about:blank") } // the page as it was left
        send(screen, "about:blank", "reload", """{"userReloaded":true}""")
        assertEquals(ABOUT, shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun rotatingTheOldMainScreenKeepsItAndItsPageIsToldItWillRotate() {
        val controller = Robolectric.buildActivity(QuoraActivity::class.java, Intent(app, QuoraActivity::class.java)).setup()
        val main = controller.get()
        send(main, FEED, "PageReady", """{"windowId":"w1"}""")
        val config = main.resources.configuration
        // Copies the configuration with landscape orientation and width and height swapped, as a
        // real rotation reports, and delivers it as a change to the running activity.
        controller.configurationChange(Configuration(config).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
            screenWidthDp = config.screenHeightDp
            screenHeightDp = config.screenWidthDp
        })
        AppDriver.idle()
        // Robolectric recreates an activity that does not handle the change itself, and
        // controller.get() would then return a new instance.
        assertTrue(controller.get() === main)
        assertTrue(shadowOf(AppDriver.page(main, FEED)).lastEvaluatedJavascript.contains("willRotate"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    fun anOldPageSetsItsActionBarAndOpensAnActionViewAndAnActionSheetThatAnswersIt() {
        val screen = start(ActionBarContentActivity::class.java, Intent().putExtra("url", ABOUT))
        send(screen, ABOUT, "PageReady", """{"windowId":"w1"}""")
        val title = "Stratovolcanoes of the Pacific Ring"
        send(screen, ABOUT, "setPageAction", """{"title":"$title","rightTextButton":{"title":"Follow"},"filter":{"url":"/f","badgeValue":4}}""")
        assertEquals(listOf(title, "Follow"), listOf(R.id.title, R.id.js_button_0).map { screen.findViewById<TextView>(it).text.toString() })
        // The long title ends in an ellipsis before the right button, with the filter badge just after it.
        val left = { id: Int -> IntArray(2).also { screen.findViewById<View>(id).getLocationOnScreen(it) }[0] }
        val titleEnd = left(R.id.title) + screen.findViewById<View>(R.id.title).width
        // The title's right edge must meet badge_wrapper's left edge exactly and leave at least 24
        // px before the Follow button; the native graphics mode makes the ellipsized width real.
        assertTrue("$titleEnd", titleEnd == left(R.id.badge_wrapper) && titleEnd + 24 <= left(R.id.js_button_0))

        send(screen, ABOUT, "showActionView", """{"url":"https://www.caldavia.com/What-is-a-caldera","title":"Caldera"}""")
        // The action view is checked only after its overlay pages are reported loaded.
        finishOverlayLoads(screen)
        assertTrue(screen.isActionViewShowing)
        assertTrue(views(screen.window.decorView).any { it.id == R.id.action_view_title && it.isShown && (it as TextView).text == "Caldera" })

        send(screen, ABOUT, "showActionSheet", """{"title":"Share","buttonTitles":["Copy link","Email"],"cancelButtonIndex":2}""")
        // idleFor moves the looper clock one second ahead, running work posted with delays up to
        // that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val list = screen.findViewById<ViewGroup>(R.id.action_sheet_button_list)
        assertTrue(list.isShown)
        // The second button, Email, at index 1 of buttonTitles, must come back as buttonIndex 1.
        list.getChildAt(1).performClick()
        val js = shadowOf(AppDriver.page(screen, ABOUT)).lastEvaluatedJavascript
        assertTrue(js, js.contains("'actionSheetDismissed', {\"buttonIndex\":1}"))
    }

    @Test
    fun anOldPagesModalNeedsTheModalHeadAndOtherwiseOpensItsUrlOnAScreenOfItsOwn() {
        val screen = start(ActionBarContentActivity::class.java, Intent().putExtra("url", ABOUT))
        // The three-string form carries the HTML first and then the URL that opens on a screen of
        // its own when no modal head is set.
        val showModal = { AppDriver.send(AppDriver.page(screen, ABOUT), "showModalWithHtml", "<p>Sign in</p>", "https://www.caldavia.com/login") }
        send(screen, ABOUT, "setModalHeadHTML", "{}") // no head: no modal yet
        showModal()
        assertEquals("https://www.caldavia.com/login", nextStarted()!!.getStringExtra("url"))

        send(screen, ABOUT, "setModalHeadHTML", """{"html":"<head><title>Caldavia</title></head>"}""")
        finishOverlayLoads(screen)
        showModal()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(screen.isModalShown)
        // null shows the second request started no screen; the first start was already taken from
        // the queue above.
        assertEquals(null, nextStarted())
    }

    /** Plays each overlay page's part: its load finishes, as its WebView would report. */
    private fun finishOverlayLoads(screen: Activity) {
        // The first idle lets overlay WebViews be created and start loading; the second runs
        // whatever their finished loads post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        for (id in listOf(R.id.overlay_fragment_inner_container_inner, R.id.overlay_fragment_inner_container_outer)) {
            // A WebView that never loaded a URL is reported as having finished FEED;
            // onPageFinished goes to the client the app set on each WebView.
            AppDriver.webViews(screen.findViewById(id)).forEach { shadowOf(it).webViewClient.onPageFinished(it, shadowOf(it).lastLoadedUrl ?: FEED) }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Lists a view and every descendant, parent before children, hidden ones included, which is
     * why callers filter with isShown.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
