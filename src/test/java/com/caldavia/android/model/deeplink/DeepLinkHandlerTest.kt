/*
 * Follows outside links into the app the way Android routes them, and checks which screen and URL
 * open next. It also checks the deep-link auto-login and the attribution actions the app posts to
 * the site server. follow resolves a browsable view intent to the activity declared for it and
 * runs LauncherActivity under that name. nextStarted pops the next started intent as a pair of its
 * action or class name and its "url" extra. The @After method resets the login state and the
 * deferred-link property between tests.
 */
package com.caldavia.android.model.deeplink

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.caldavia.android.AppDriver
import com.caldavia.android.R
import com.caldavia.android.components.activities.ActionBarContentActivity
import com.caldavia.android.components.activities.LauncherActivity
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.controls.login.LoginManager
import com.caldavia.android.fragments.qwvf.QWebView
import com.caldavia.stubserver.SiteServerRule
import com.facebook.applinks.AppLinkData
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Links from outside, the deep-link auto-login, and what the app reports for attribution. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkHandlerTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
    }

    private val app = RuntimeEnvironment.getApplication()

    /** The app's state outlives a test in this JVM: each test starts signed out, as a new install. */
    @After
    fun signOut() {
        LoginManager.setLoginState(false, false, null)
        // The deferred link is read from this system property, so leaving it set would hand it to
        // the next test's launch.
        System.clearProperty(AppLinkData.DEFERRED_LINK_PROPERTY)
    }

    /** The user follows link: Android starts the activity whose intent filter takes it. */
    private fun follow(link: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // resolveActivity returns null when no intent filter in the manifest takes the link, and
        // the !! then fails the test; otherwise the resolved component name becomes the intent's
        // explicit class.
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        // The activity instance is a LauncherActivity, but its intent carries the component name
        // the link resolved to.
        Robolectric.buildActivity(LauncherActivity::class.java, intent.setClassName(app, target.name)).setup()
        AppDriver.idle()
    }

    /**
     * Tab-switch intents are identified by their action and all others by their class name;
     * component!! throws if an intent has neither.
     */
    private fun nextStarted(): Pair<String?, String?> = shadowOf(app).nextStartedActivity.let {
        (it.action ?: it.component!!.className) to it.getStringExtra("url")
    }

    @Test
    fun aSiteLinkOpensItsPageThroughTheDeepLinkAlias() {
        // The whole link, including its ?ref=mail query, reaches the content screen unchanged.
        follow("https://www.caldavia.com/spaces/Cooking?ref=mail")
        assertEquals(ActionBarContentActivity::class.java.name to "https://www.caldavia.com/spaces/Cooking?ref=mail", nextStarted())
    }

    @Test
    fun aBranchLinkOpensItsCanonicalUrl() {
        // The app-link URL carries percent-encoded $canonical_url and $fallback_url parameters;
        // the canonical one is what opens.
        follow("https://quora.app.link/x?%24canonical_url=https%3A%2F%2Fwww.caldavia.com%2Fq%2Fsoup&%24fallback_url=https%3A%2F%2Fwww.caldavia.com%2F")
        assertEquals(ActionBarContentActivity::class.java.name to "https://www.caldavia.com/q/soup", nextStarted())
    }

    @Test
    fun aLinkWithATrackIdSignsInThenOpensInItsTabWithoutTheId() {
        follow("https://www.caldavia.com/answer?track_id=t1")
        // The track_id value is posted to the server as the deep_link_auto_login action.
        val autoLogin = AppDriver.await { site.server().actions("deep_link_auto_login").firstOrNull() }!!
        assertEquals("t1", autoLogin.data.get("track_id").asString)
        AppDriver.await { LoginManager.isProbablyLoggedIn().takeIf { it } }
        assertTrue(AppDriver.startNext() is QuoraActivity) // the signup page opened while the sign-in was under way
        // The opened URL is the link with its ?track_id=t1 query removed.
        assertEquals(QuoraActivity.ACTION_DEEP_LINK_SWITCH_TAB to "https://www.caldavia.com/answer", nextStarted())
    }

    @Test
    fun facebooksDeferredLinkIsLoggedAndHandedToThePageUntilItClearsIt() {
        val link = "https://www.caldavia.com/spaces/Cooking"
        // Set before launch, because the app reads the deferred link as it starts.
        System.setProperty(AppLinkData.DEFERRED_LINK_PROPERTY, link)
        val signup = AppDriver.launch()
        // Advances the main looper's clock by two seconds and runs any work that became due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(link, AppDriver.await { site.server().actions("log_fb_app_install_referral").firstOrNull() }!!.data.get("url").asString)

        val page = shadowOf(signup.findViewById<QWebView>(R.id.webview))
        AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"PageReady","data":{}}""")
        AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"getDeferredDeepLink","data":{"callbackId":8}}""")
        // The answer arrives as a script call client.invokeCallback(8,<json>); trimming the prefix
        // and the closing ");" leaves the JSON object.
        val answer = JSONObject(page.lastEvaluatedJavascript.removePrefix("client.invokeCallback(8,").removeSuffix(");"))
        assertEquals(link to "facebook", answer.getString("link") to answer.getString("source"))
        AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"clearDeferredDeepLink","data":{}}""")
        AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"getDeferredDeepLink","data":{"callbackId":9}}""")
        // Once the link is cleared, the same request is answered with a JSON null.
        assertEquals("client.invokeCallback(9,null);", page.lastEvaluatedJavascript)
    }

    @Test
    fun theMainScreenReportsTheAdvertisingIds() {
        val main = AppDriver.launchSignedIn()
        val report = AppDriver.await { site.server().actions("log_mobile_advertising_id").firstOrNull() }!!.data
        // The reported IDs must equal what AdvertisingIdClient and the ANDROID_ID setting return
        // in this environment; the ?. makes a missing app_ad_id compare as null.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(main).id, report.get("advertising_id").asString)
        assertEquals(Settings.Secure.getString(main.contentResolver, Settings.Secure.ANDROID_ID), report.get("app_ad_id")?.asString)
        assertFalse(report.get("opted_out").asBoolean)
    }
}
