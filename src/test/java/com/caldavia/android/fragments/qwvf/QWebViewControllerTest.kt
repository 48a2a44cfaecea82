/*
 * Tests the web view controller. Most tests use the signed-out signup page, which the launcher
 * opens in FullScreenActivity; the stall test uses AppDriver.launch. It covers the first load and
 * user agent, messages through JSBridge and their replies, messages held before PageReady, the
 * PageReady timeout into the error view, and the reload of a stalled load and its log. It also
 * covers QWebView's action modes and loadPage. Messages are passed straight to the bridge object's
 * sendMessage, followed by idling the main looper. A reload shows up as a new additional-headers
 * map object.
 */
package com.caldavia.android.fragments.qwvf

import android.content.Intent
import android.os.Looper
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.caldavia.android.AppDriver
import com.caldavia.android.R
import com.caldavia.android.components.activities.FullScreenActivity
import com.caldavia.android.components.activities.LauncherActivity
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.stubserver.SiteServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class QWebViewControllerTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
    }

    /** The signed-out app's first page: the launcher starts FullScreenActivity on the sign-up page. */
    private fun startPage(): ActivityController<FullScreenActivity> {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, LauncherActivity::class.java)
        // setup() runs the launcher through resume, during which it starts the next screen.
        Robolectric.buildActivity(LauncherActivity::class.java, launch).setup()
        // nextStartedActivity removes the start from the record as it reads it.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(FullScreenActivity::class.java.name, started.component?.className)
        // The controller is returned so that tests can pause and resume the screen.
        return Robolectric.buildActivity(FullScreenActivity::class.java, started).setup()
    }

    private fun send(bridge: JSBridge, name: String, data: String = "{}") {
        bridge.sendMessage("""{"messageName": "$name", "data": $data}""")
        // Idling runs the UI work the message posts before the test checks the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pageLoadsItsUrlAndItsMessagesDriveTheScreenAndGetReplies() {
        val activity = startPage().get()
        val web = shadowOf(activity.findViewById<QWebView>(R.id.webview))
        val loading = activity.findViewById<View>(R.id.loading_view)
        assertEquals("https://www.caldavia.com/signup", web.lastLoadedUrl)
        // The page is on screen, so no prefetch; the user agent carries the manifest's version.
        assertNull(web.lastAdditionalHttpHeaders["qprefetch"])
        assertTrue(activity.findViewById<QWebView>(R.id.webview).settings.userAgentString.startsWith("Quora 1.0 rv:2637.0 env:prod"))
        // The page reaches the app through the object registered under JSBridge.jsName.
        val bridge = web.getJavascriptInterface(JSBridge.jsName) as JSBridge
        // The loading view stays up until the page says PageReady.
        assertEquals(View.VISIBLE, loading.visibility)

        send(bridge, "PageReady")
        // PageReady is answered with a pageShow event, guarded so it does nothing if client is
        // undefined.
        assertEquals("if(typeof(client) != 'undefined') { client.handleMessage('pageShow', {});}",
            web.lastEvaluatedJavascript)
        // The loading view is hidden only after a delay; 500 ms of looper time is enough.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(View.GONE, loading.visibility)

        send(bridge, "showLoadingView")
        assertEquals(View.VISIBLE, loading.visibility)
        send(bridge, "hideLoadingView")
        assertEquals(View.GONE, loading.visibility)

        send(bridge, "setPageProperties", """{"pullToRefresh": false}""")
        // pullToRefresh false turns off the swipe-to-refresh layout.
        assertFalse(activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isEnabled)

        send(bridge, "setCookie", """{"name": "m_b", "value": "1", "callbackId": 7}""")
        // setCookie answers its callbackId 7 with an empty object.
        assertEquals("client.invokeCallback(7,{});", web.lastEvaluatedJavascript)

        val headers = web.lastAdditionalHttpHeaders
        send(bridge, "reload")
        // A reload passes a new headers map, loads the same URL and shows the loading view again.
        assertNotSame(headers, web.lastAdditionalHttpHeaders)
        assertEquals("https://www.caldavia.com/signup", web.lastLoadedUrl)
        assertEquals(View.VISIBLE, loading.visibility)
    }

    @Test
    fun beforePageReadyMessagesToThePageAreHeldAndCallbacksDropped() {
        val page = startPage()
        val web = shadowOf(page.get().findViewById<QWebView>(R.id.webview))
        val bridge = web.getJavascriptInterface(JSBridge.jsName) as JSBridge
        page.pause().resume() // the app tells the page pageHide while it is still loading
        send(bridge, "setCookie", """{"name": "m_b", "value": "1", "callbackId": 7}""")
        // Before PageReady nothing is evaluated in the page, not even the setCookie callback.
        assertNull(web.lastEvaluatedJavascript)

        send(bridge, "PageReady")
        // After PageReady the held pageHide is sent, and the dropped setCookie callback does not
        // follow it.
        assertEquals("if(typeof(client) != 'undefined') { client.handleMessage('pageHide', {});}",
            web.lastEvaluatedJavascript)
    }

    @Test
    fun aLoadedPageThatNeverSaysPageReadyTimesOutIntoTheErrorViewWhoseRetryReloads() {
        val activity = startPage().get()
        val webView = activity.findViewById<QWebView>(R.id.webview)
        val web = shadowOf(webView)
        // The WebView's part: the document has loaded, but its script never says PageReady.
        web.webViewClient.onPageFinished(webView, web.lastLoadedUrl)
        // Twenty seconds of looper time lets the missing PageReady time out into the error view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        val error = activity.findViewById<View>(R.id.error_view)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_view).visibility)

        val headers = web.lastAdditionalHttpHeaders
        // Retry loads the page again with new headers, hides the error view and shows loading.
        activity.findViewById<View>(R.id.retry_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(headers, web.lastAdditionalHttpHeaders)
        assertEquals(View.GONE, error.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loading_view).visibility)
    }

    @Test
    fun aStalledPageIsReloadedAfterTheSetWaitAndItsRetryIsLogged() {
        // A stall wait of 5 seconds, and a log probability of "1" so the retry is logged.
        QKeyValueStore.setInteger("stalling_retry_seconds", 5)
        QKeyValueStore.setString("retry_log_probability", "1")
        val web = shadowOf(AppDriver.launch().findViewById<QWebView>(R.id.webview))
        val headers = web.lastAdditionalHttpHeaders
        // The WebView reports no progress: after the wait the page loads again, and when the
        // load times out the retry is logged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertNotSame(headers, web.lastAdditionalHttpHeaders)
        // Thirty more seconds let the reloaded load time out, which reports one retry to the
        // server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(1, AppDriver.await { site.server().actions("log_retry_data").firstOrNull() }!!.data.get("retries").asInt)
        // The store keeps values between tests in this JVM, so both keys are removed here.
        QKeyValueStore.remove("stalling_retry_seconds")
        QKeyValueStore.remove("retry_log_probability")
    }

    @Test
    fun anActionModeItsCallbackDeclinesGivesNullAndGivenHtmlIsLoaded() {
        val webView = startPage().get().findViewById<QWebView>(R.id.webview)
        // Every method of this callback returns false, so it declines to create a mode.
        val declining = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu) = false
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
            override fun onDestroyActionMode(mode: ActionMode) {}
        }
        // Both startActionMode overloads give null when the callback declines.
        assertNull(webView.startActionMode(declining))
        assertNull(webView.startActionMode(declining, ActionMode.TYPE_FLOATING))

        // loadPage with HTML loads that markup as data under the given base URL.
        webView.loadPage("https://www.caldavia.com/", "<p>saved</p>")
        assertEquals("<p>saved</p>", shadowOf(webView).lastLoadDataWithBaseURL.data)
    }
}
