/*
 * Builds LinkViewActivity from its extras and checks its two panes. The linked page sits in the
 * upper web view, the action-bar page sits in the lower fragment at a height given in dp, and an
 * exit toolbar sits alongside. The test then simulates the upper page starting to load: the lower
 * page must hear of it through evaluated JavaScript, and the progress bar must show. A second test
 * shows the screen finishing in create when the link extra is missing.
 */
package com.caldavia.android.components.activities

import android.content.Intent
import android.view.View
import com.caldavia.android.AppDriver
import com.caldavia.android.R
import com.caldavia.android.fragments.qwvf.QWebView
import com.caldavia.android.util.MetricsUtil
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

@RunWith(RobolectricTestRunner::class)
class LinkViewActivityTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
        const val LINK = "https://www.caldavia.com/What-is-a-caldera"
        /**
         * The action-bar page's URL, which the lower pane loads.
         */
        const val BAR = "https://www.caldavia.com/link_actionbar"
    }

    @Test
    fun linkedPageAboveTheActionBarPageWhichHearsHowTheLinkLoads() {
        val intent = Intent(RuntimeEnvironment.getApplication(), LinkViewActivity::class.java)
            .putExtra(LinkViewActivity.LINK_UPPER_WEBVIEW_URL, LINK)
            .putExtra(LinkViewActivity.LINK_ACTION_BAR_URL, BAR)
            .putExtra(LinkViewActivity.LINK_ACTION_BAR_HEIGHT_DP, 120f)
        val link = Robolectric.buildActivity(LinkViewActivity::class.java, intent).setup().get()
        val upper = link.findViewById<QWebView>(R.id.upper_webview)
        assertEquals(LINK, shadowOf(upper).lastLoadedUrl)
        // The linked page's user agent is marked with a " LinksView" suffix.
        assertTrue(upper.settings.userAgentString.endsWith(" LinksView"))
        val bar = AppDriver.page(link, BAR)
        // The bar's layout height is the 120 dp extra converted to pixels.
        assertEquals(MetricsUtil.dpToPx(120f), bar.layoutParams.height)
        // The lower pane takes the extra's height; the linked page takes what it and the exit toolbar leave.
        val toolbar = link.findViewById<View>(R.id.links_bottom_toolbar)
        // Idling lets layout run, so the measured heights below are real.
        AppDriver.idle()
        assertEquals(MetricsUtil.dpToPx(120f), link.supportFragmentManager.findFragmentById(R.id.lower_webview_fragment)!!.requireView().height)
        // The linked page's container takes more than half the window.
        assertTrue((upper.parent as View).height > link.window.decorView.height / 2)
        // The y position in the window plus the height gives the toolbar's bottom edge, which must
        // stay within the root view.
        val toolbarBottom = IntArray(2).also { toolbar.getLocationInWindow(it) }[1] + toolbar.height
        assertTrue("$toolbarBottom", toolbar.height > 0 && toolbarBottom <= toolbar.rootView.height)
        // The bar page reports ready before the load event is simulated.
        AppDriver.send(link, BAR, """{"messageName":"PageReady","data":{}}""")

        // The linked page starts loading: the action bar page hears of it, and the progress bar shows.
        shadowOf(upper).webViewClient.onPageStarted(upper, LINK, null)
        val js = shadowOf(bar).lastEvaluatedJavascript
        // The start of the load reaches the bar page as a linkPageUpdate event with pageLoadStart.
        assertTrue(js, js.contains("'linkPageUpdate', {\"event\":\"pageLoadStart\""))
        assertEquals(View.VISIBLE, link.findViewById<View>(R.id.links_progressbar).visibility)

        link.findViewById<View>(R.id.links_button_exit).performClick()
        // The exit button finishes the screen.
        assertTrue(link.isFinishing)
    }

    @Test
    fun withoutALinkTheScreenClosesAtOnce() {
        val intent = Intent(RuntimeEnvironment.getApplication(), LinkViewActivity::class.java)
            .putExtra(LinkViewActivity.LINK_ACTION_BAR_URL, BAR)
        // Only create is run, since finishing is decided there.
        val link = Robolectric.buildActivity(LinkViewActivity::class.java, intent).create().get()
        assertTrue(link.isFinishing)
        // With no link, the upper web view never loads anything.
        assertEquals(null, shadowOf(link.findViewById<QWebView>(R.id.upper_webview)).lastLoadedUrl)
    }
}
