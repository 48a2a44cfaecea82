/*
 * Checks the html cache under filesDir/html_cache, which feed page messages fill. prefetchTabs and
 * fetchMoreStoriesForFeed make the app fetch a page from the stub server and write it to a file
 * named after its path. The waits require the file to end in "</html>\n", because a cache file can
 * exist before its content is complete. The last test shows that an empty cache file does not
 * count as a hit: the tab then loads its URL instead of cached data.
 */
package com.caldavia.android.components.activities

import com.caldavia.android.AppDriver
import com.caldavia.android.R
import com.caldavia.stubserver.SiteServerRule
import com.google.android.material.tabs.TabLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QPreloadTabsManagerTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
    }

    @Test
    fun aPagesPrefetchTabsByGetRequestKeepsTheServedPageInTheHtmlCache() {
        val main = AppDriver.launchSignedIn()
        AppDriver.send(main, AppDriver.FEED,
            """{"messageName":"prefetchTabs","data":{"tabs":["following"],"method":"native_get_request"}}""")
        // The tab name "following" gives the cache file following.txt.
        val cached = File(main.filesDir, "html_cache/following.txt")
        val html = AppDriver.await { cached.takeIf { it.exists() }?.readText()?.takeIf { it.endsWith("</html>\n") } }
        // The stub server recorded the /following request as a prefetch.
        assertTrue(site.server().pages().single { it.path == "/following" }.prefetch)
        // The stored page keeps the markers the server put in the prefetched page.
        assertTrue(html, html!!.contains("""data-path="/following" data-prefetched="1""""))
    }

    @Test
    fun fetchMoreStoriesForATopicKeepsItsPageWithItsLineBreaksAndAnswers() {
        val main = AppDriver.launchSignedIn()
        AppDriver.send(main, AppDriver.FEED, """{"messageName":"PageReady","data":{}}""")
        AppDriver.send(main, AppDriver.FEED, """{"messageName":"fetchMoreStoriesForFeed","data":""" +
            """{"url":"https://www.caldavia.com/topic/Science","callbackId":3}}""")
        // The path /topic/Science is kept as topic_Science.txt.
        val cached = File(main.filesDir, "html_cache/topic_Science.txt")
        val html = AppDriver.await { cached.takeIf { it.exists() }?.readText()?.takeIf { it.endsWith("</html>\n") } }
        // The page's line breaks are kept as served.
        assertTrue(html, html!!.startsWith("<!DOCTYPE html>\n<html>") && html.contains("</title></head>\n<body"))
        // Callback 3 is invoked with an empty object.
        assertEquals("client.invokeCallback(3,{});", shadowOf(AppDriver.page(main, AppDriver.FEED)).lastEvaluatedJavascript)
    }

    @Test
    fun anEmptyCacheFileLeftByAPrefetchNotYetDoneIsNoCacheHitSoTheTabFetchesItsPage() {
        val main = AppDriver.launchSignedIn()
        // prefetchTabs with an empty list, so this message fetches no tab.
        AppDriver.send(main, AppDriver.FEED, """{"messageName":"prefetchTabs","data":{"tabs":[],"method":"native_get_request"}}""")
        File(main.filesDir, "html_cache").mkdir()
        // An empty file stands in the cache the way a prefetch that is not yet done leaves it.
        File(main.filesDir, "html_cache/following.txt").createNewFile()
        // Index 1 is the following tab.
        main.findViewById<TabLayout>(R.id.tab_bar_tabs).getTabAt(1)!!.view.performClick()
        val following = "https://www.caldavia.com/following"
        // Either way of loading matches: a plain URL load, or data loaded with that base URL.
        val web = shadowOf(AppDriver.await { AppDriver.webViews(main.window.decorView).firstOrNull {
            shadowOf(it).lastLoadedUrl == following || shadowOf(it).lastLoadDataWithBaseURL?.baseUrl == following } }!!)
        // No cached data was loaded from the empty file.
        assertNull(web.lastLoadDataWithBaseURL?.data)
        // The tab fetched its page from the URL instead.
        assertEquals(following, web.lastLoadedUrl)
    }
}
