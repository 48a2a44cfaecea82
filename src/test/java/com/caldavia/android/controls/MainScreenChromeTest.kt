/*
 * Drives the signed-in main screen (QuoraActivity) and checks its chrome: tab taps and their logs,
 * the messages pages send over the bridge, reselecting the feed tab, the drawer and the nav bar
 * buttons, and broadcaster callbacks across a recreate. The helpers find WebViews under the
 * window's decor view, either by last loaded URL (page, js) or by visibility (shown). send wraps a
 * message name and JSON data in the bridge's envelope. Each test assigns main first, because every
 * helper reads it.
 */
package com.caldavia.android.controls

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.caldavia.android.AppDriver
import com.caldavia.android.AppDriver.FEED
import com.caldavia.android.R
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.messages.MessageDict
import com.caldavia.android.messages.QMessageBroadcaster
import com.caldavia.stubserver.SiteServerRule
import com.google.android.material.tabs.TabLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main screen's bottom tab bar, feed switcher, side drawer and top nav bar. */
@RunWith(RobolectricTestRunner::class)
class MainScreenChromeTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
        const val Q1 = "https://www.caldavia.com/What-is-a-caldera"
    }

    /**
     * Each test sets this at its start, and a helper called before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: QuoraActivity

    /**
     * The data argument defaults to an empty object, giving for example
     * {"messageName":"PageReady","data":{}}.
     */
    private fun send(url: String, name: String, data: String = "{}") =
        AppDriver.send(main, url, """{"messageName":"$name","data":$data}""")

    /**
     * The last WebView whose last loaded URL matches wins; last() throws NoSuchElementException if
     * none matches.
     */
    private fun page(url: String) = AppDriver.webViews(main.window.decorView).last { shadowOf(it).lastLoadedUrl == url }
    /**
     * The URLs of the WebViews on screen, used both in the checks and as the assertion message
     * when one fails.
     */
    private fun shown() = AppDriver.webViews(main.window.decorView).filter { it.isShown }.map { shadowOf(it).lastLoadedUrl }
    private fun tabs() = main.findViewById<TabLayout>(R.id.tab_bar_tabs)
    private fun tabView(i: Int) = tabs().getTabAt(i)!!.customView!!
    /**
     * Advances the main looper's clock by ms, running delayed posts such as the drawer's opening
     * and closing.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Gives the last script evaluated in that page, or null if there was none.
     */
    private fun js(url: String) = shadowOf(page(url)).lastEvaluatedJavascript

    @Test
    fun tappingATabShowsItsPageAndLogsThePress() {
        main = AppDriver.launchSignedIn()
        tabs().getTabAt(1)!!.view.performClick()
        AppDriver.idle()
        assertEquals(QTab.FOLLOWING, main.tabBar!!.selectedTabType)
        // The Following page must be on screen and the feed page hidden, not merely loaded.
        assertTrue(shown().toString(), "https://www.caldavia.com/following" in shown() && FEED !in shown())
        val press = AppDriver.await { site.server().actions("bottombar_tab_press").lastOrNull() }!!
        assertEquals(QTab.FOLLOWING.title, press.data.get("bottombar_tab_name").asString)
    }

    @Test
    fun pageMessagesBadgeSwitchAndHideTheTabBar() {
        main = AppDriver.launchSignedIn()
        send(FEED, "PageReady")
        // The badge update carries timestamp 5; the update at 111 carries 4, so it is older and is
        // ignored.
        send(FEED, "updateBadgeProperties", """{"timestamp":5,"notifs":{"count":"3","style":"number"}}""")
        // Tab index 4 is the notifications tab, which the switchToBottomTab check at 114 to 116
        // also relies on.
        val badge = tabView(4).findViewById<TextView>(R.id.badge)
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals("3", badge.text.toString())
        // Besides drawing the badge, the screen forwards the new count to the page as a
        // handleMessage call.
        assertTrue(js(FEED)!!.contains("client.handleMessage('youAreRootAndYourBadgeCountIsChanging', {\"badgeCountData\""))
        send(FEED, "updateBadgeProperties", """{"timestamp":4,"notifs":{"count":"9"}}""") // stale
        assertEquals("3", badge.text.toString())

        send(FEED, "switchToBottomTab", """{"tabName":"notifs"}""")
        assertEquals(QTab.NOTIFS, main.tabBar!!.selectedTabType)
        assertTrue(tabs().getTabAt(4)!!.isSelected)
        send(FEED, "setTabBarVisibility", """{"visible":false}""")
        assertEquals(View.GONE, tabs().visibility)
    }

    @Test
    fun reselectingTheFeedTabReloadsTheSwitchersFeedPage() {
        main = AppDriver.launchSignedIn()
        // A reload passes a new headers object, so keeping this reference lets the !== check at
        // 127 detect the reload.
        val headers = shadowOf(page(FEED)).lastAdditionalHttpHeaders
        tabs().getTabAt(0)!!.view.performClick()
        AppDriver.idle()
        assertTrue(headers !== shadowOf(page(FEED)).lastAdditionalHttpHeaders)
        assertTrue(shown().toString(), FEED in shown())
    }

    @Test
    fun theNavBarMenuButtonOpensTheDrawerWhoseLinksOpenAfterItCloses() {
        main = AppDriver.launchSignedIn()
        main.findViewById<View>(R.id.navBarProfileButton).performClick()
        // One second of looper time lets the drawer's open finish before the checks run.
        idleFor(1000)
        val drawer = "https://www.caldavia.com/mobile_nav_sidebar"
        assertTrue(shown().toString(), drawer in shown())
        assertTrue(main.sideBar!!.isSideBarShowing)

        send(drawer, "openURL", """{"url":"$Q1"}""")
        // The link opens only after the drawer has closed, so the time is advanced past the close
        // before the checks.
        idleFor(1000)
        assertFalse(main.sideBar!!.isSideBarShowing)
        assertTrue(shown().toString(), Q1 in shown())
    }

    @Test
    fun theNavBarSearchButtonTellsTheVisiblePage() {
        main = AppDriver.launchSignedIn()
        send(FEED, "PageReady")
        main.findViewById<View>(R.id.searchButtonWrapper).performClick()
        // The search press reaches the visible page as a handleMessage call, guarded so it does
        // nothing if client is undefined.
        assertEquals("if(typeof(client) != 'undefined') { client.handleMessage('searchButtonPressed', {});}", js(FEED))
    }

    /** How many callbacks the app's message broadcaster holds for message, read from its private map. */
    private fun callbacks(message: MessageDict) = ((QMessageBroadcaster::class.java.getDeclaredField("callbacks")
        .apply { isAccessible = true }.get(QMessageBroadcaster) as Map<*, *>)[message] as List<*>?)?.size ?: 0

    @Test
    fun aRecreatedMainScreenKeepsNoRecreateCallbacksOfTheOldScreensSwitchers() {
        main = AppDriver.launchSignedIn()
        // The count is equal before and after only if destroying the old screen removed as many
        // RECREATE_ALL_ACTIVITIES callbacks as the new screen added.
        val before = callbacks(MessageDict.RECREATE_ALL_ACTIVITIES)
        main.recreate() // as on a recreateAllActivities message: the old screen and its tabs' switchers are destroyed
        AppDriver.idle()
        assertTrue(main.isDestroyed)
        assertEquals(before, callbacks(MessageDict.RECREATE_ALL_ACTIVITIES))
    }
}
