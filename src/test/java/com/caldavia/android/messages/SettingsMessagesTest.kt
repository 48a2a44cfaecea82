/*
 * Checks what bridge messages from the feed page change in the app's settings and stores:
 * experiment variants, instance and host, language silo, theme, user defaults, cookies, clipboard
 * and keyboard answers, store availability, the review flow and the web revision. The @Before
 * method launches a signed-in main screen and sends PageReady, so every test starts from a ready
 * feed. Results are read back from the app's static managers, from the last script evaluated on
 * the feed page, or from actions the stub server records.
 */
package com.caldavia.android.messages

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import com.caldavia.android.AppDriver
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.experiments.QSettingsManager
import com.caldavia.android.fragments.qwvf.QRevisionManager
import com.caldavia.android.model.QCookies
import com.caldavia.android.model.QHost
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.util.QThemeUtil
import com.caldavia.stubserver.SiteServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings and configuration a page of the site sets through the bridge. */
@RunWith(RobolectricTestRunner::class)
class SettingsMessagesTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
    }

    /**
     * Assigned in start() before each test; send() and script() depend on it.
     */
    private lateinit var main: QuoraActivity

    @Before
    fun start() {
        main = AppDriver.launchSignedIn()
        send("PageReady")
    }

    private fun send(name: String, data: String = "{}") =
        AppDriver.send(main, AppDriver.FEED, """{"messageName":"$name","data":$data}""")

    /**
     * The feed page's last evaluated script, where callback answers land.
     */
    private fun script() = shadowOf(AppDriver.page(main, AppDriver.FEED)).lastEvaluatedJavascript

    @Test
    fun experimentVariantFromTheSitesPageIsKeptButNotFromAnotherHost() {
        send("setExperimentVariant", """{"experiment":"feed_x","variant":"v1","timestamp":1}""")
        assertEquals("v1", QSettingsManager.getValueForSetting("feed_x"))
        // Once the canonical URL points at another host, a later variant with a newer timestamp is
        // ignored, so the value stays v1.
        send("setCanonicalURL", """{"url":"https://example.org/"}""")
        send("setExperimentVariant", """{"experiment":"feed_x","variant":"v2","timestamp":2}""")
        assertEquals("v1", QSettingsManager.getValueForSetting("feed_x"))
    }

    @Test
    fun switchInstanceKeepsTheInstanceAndRestartsTheApp() {
        // instance_name becomes the host's instance prefix, and QuoraActivity is started again.
        send("switchInstance", """{"host":"caldavia.com","instance_name":"mia","scheme":"https"}""")
        assertEquals("mia", QHost.instancePrefix())
        assertEquals(QuoraActivity::class.java.name,
            shadowOf(main.application).nextStartedActivity.component!!.className)
    }

    @Test
    fun updateConfigRecreatesTheScreensAndTheMainScreenComesBackOnTheNewHost() {
        send("updateConfig", """{"subdomain":"fr"}""")
        // updateConfig destroys this screen; the next started screen loads the fr subdomain of the
        // site.
        val next = AppDriver.startNext()
        assertTrue(main.isDestroyed)
        assertEquals("https://fr.caldavia.com/", shadowOf(AppDriver.webViews(next.window.decorView).first()).lastLoadedUrl)
    }

    @Test
    fun aChangeLanguageRedirectMovesToThatSiloAndTellsTheServer() {
        val web = AppDriver.page(main, AppDriver.FEED)
        // A redirect carrying the changeLanguage query switches the subdomain to fr, logs the
        // switch to the fr host and sets the app's locale.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://www.caldavia.com/?changeLanguage=fr")
        assertEquals("fr", QHost.subdomain())
        // lastOrNull with takeIf keeps waiting until the latest switch log is the one to fr.
        val log = AppDriver.await { site.server().actions("log_user_silo_switch_mobile").lastOrNull()
            ?.takeIf { it.data.get("to_silo").asString == "fr" } }!!
        assertEquals("fr.caldavia.com", log.host)
        @Suppress("DEPRECATION")
        assertEquals("fr", main.application.resources.configuration.locale.language)
    }

    @Test
    fun updateThemeKeepsDarkModeAndTellsTheSiteByCookie() {
        // A dark theme with useDeviceTheme false turns dark mode on and is written to the theme
        // cookie.
        send("updateTheme", """{"theme":"dark","useDeviceTheme":false}""")
        assertTrue(QThemeUtil.isDarkModeEnabled())
        assertEquals("dark", QCookies.getCookie("theme"))
    }

    @Test
    fun userDefaultsFromThePageReachTheKeyValueStore() {
        send("setUserStringDefault", """{"key":"server_google_id","value":"abc.apps"}""")
        // The int default arrives as the JSON number 7 and reads back as an integer.
        send("setUserIntDefault", """{"key":"network_min_timeout","value":7}""")
        assertEquals("abc.apps", QKeyValueStore.getString("server_google_id"))
        assertEquals(7, QKeyValueStore.getInteger("network_min_timeout"))
    }

    @Test
    fun aCookieThePageSetsIsReadBackAndTheAppsCookiesAreSet() {
        send("setCookie", """{"name":"b","value":"42"}""")
        // callbackId is a JSON number here, and the answer still names callback 5 with the value
        // set just before.
        send("retrieveCookie", """{"name":"b","callbackId":5}""")
        assertEquals("""client.invokeCallback(5,{"name":"b","value":"42"});""", script())
        assertTrue(QCookies.getCookie("android_app") != null)
        // The version cookie holds a URL-encoded value, with %3A as the encoded colon.
        assertEquals("1.0%3A2637.0", QCookies.getCookie("android_app_version"))
    }

    @Test
    fun clipboardTextAndKeyboardLanguagesAreAnsweredToThePage() {
        (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("copied", "hello there"))
        send("getClipboardData", """{"callbackId":4}""")
        assertEquals("""client.invokeCallback(4,{"text":"hello there"});""", script())
        send("getKeyboardLanguages", """{"callbackId":6}""")
        // Only the callback 6 prefix and an os_locale beginning with "en" are checked; script()
        // doubles as the failure message.
        assertTrue(script(), script().startsWith("client.invokeCallback(6,{\"languages\":[") && script().contains("\"os_locale\":\"en"))
    }

    @Test
    fun aClipWithoutTextIsAnsweredToThePageWithNoText() {
        (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newRawUri("copied", Uri.parse("content://media/external/images/1")))
        // A clip holding only a URI is answered with an empty object.
        send("getClipboardData", """{"callbackId":9}""")
        assertEquals("""client.invokeCallback(9,{});""", script())
    }

    @Test
    fun updateAppAnswersTheStoresAvailability() {
        send("updateApp", """{"callbackId":8}""")
        // The answer is awaited rather than read at once, polling until callback 8 appears.
        assertEquals("""client.invokeCallback(8,{"availability":1});""", AppDriver.await { script().takeIf { it.contains("(8,") } })
    }

    @Test
    fun requestReviewRunsTheReviewFlowAndLogsIt() {
        send("requestReview")
        // The first review step logged is "requested".
        val step = AppDriver.await { site.server().actions("log_request_review_step").firstOrNull() }!!
        assertEquals("requested", step.data.get("step").asString)
    }

    @Test
    fun theWebRevisionIsKeptForErrorLogs() {
        send("setRevision", """{"revision":"r1234"}""")
        // The revision set by the page is read back from QRevisionManager.
        assertEquals("r1234", QRevisionManager.getRevision())
    }
}
