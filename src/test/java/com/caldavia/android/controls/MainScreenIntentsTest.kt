/*
 * Tests what the signed-in main screen does with incoming intents. These include tapped pushes
 * shown by FCMIntentService, deep links resolved through the launcher alias, the external-intent
 * action, a resume after a long pause, and links to other sites. Starts the app makes are captured
 * by Robolectric's shadow application. deliver hands each one back: it calls onNewIntent on the
 * current screen when the intent is single-top, otherwise it takes a newly started screen as main.
 * Results are read from the selected tab and the URLs of the WebViews on screen.
 */
package com.caldavia.android.controls

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.test.platform.app.InstrumentationRegistry
import com.caldavia.android.AppDriver
import com.caldavia.android.AppDriver.FEED
import com.caldavia.android.FCMIntentService
import com.caldavia.android.components.activities.ActionBarContentActivity
import com.caldavia.android.components.activities.LauncherActivity
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.stubserver.SiteServerRule
import com.google.firebase.messaging.FirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the main screen does with the intents the app sends it, its refresh after a long pause, links out. */
@RunWith(RobolectricTestRunner::class)
class MainScreenIntentsTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
        const val Q1 = "https://www.caldavia.com/What-is-a-caldera"
    }

    /**
     * Robolectric's application supplies the notification service, the package manager and the
     * record of started activities.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: QuoraActivity

    private fun shown() = AppDriver.webViews(main.window.decorView).filter { it.isShown }.map { shadowOf(it).lastLoadedUrl }

    /** Android hands intent to the running main screen when it asks for single-top, else starts a new one. */
    private fun deliver(intent: Intent) {
        if (intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) {
            // onNewIntent runs at once on the current main; idle then runs the work it posts.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent)
            AppDriver.idle()
        } else {
            // The new screen replaces main, so the checks that follow look at it.
            main = AppDriver.startNext() as QuoraActivity
        }
    }

    /** A push of pushType about url is shown and tapped; the intent its notification sends is delivered. */
    private fun tapPush(pushType: Int, url: String) {
        // Builds the intent Firebase would deliver for a received message, aimed at the app's
        // service, with each payload field as a string extra.
        val intent = Intent(FirebaseMessagingService.ACTION_RECEIVE).setClass(app, FCMIntentService::class.java)
        // For example, pushType 2 gives push_id "32" and pnid "t2".
        mapOf("qmsg_type" to "push_notif", "push_type" to "$pushType", "push_id" to "3$pushType", "pnid" to "t$pushType",
            "alert" to "News", "url" to url).forEach { intent.putExtra(it.key, it.value) }
        // create() and startCommand(0, 1) hand the message to the service, which shows the
        // notification.
        Robolectric.buildService(FCMIntentService::class.java, intent).create().startCommand(0, 1)
        val tray = shadowOf(app.getSystemService(NotificationManager::class.java))
        // For example, type 1 looks up "t1".hashCode(), and type 2 looks up 32, the same number as
        // its push_id "32".
        val id = if (pushType == 1) "t$pushType".hashCode() else 30 + pushType // a group member's id, else the push's
        // Waits until the tray holds that id, then fires its content PendingIntent, which
        // Robolectric records as an activity start.
        AppDriver.await { tray.getNotification(id) }!!.contentIntent.send()
        // peekNextStartedActivity reads the recorded start without removing it.
        deliver(shadowOf(app).peekNextStartedActivity())
    }

    /** The user follows link while signed in: the deep-link alias starts, and the intent it sends is delivered. */
    private fun follow(link: String) {
        // The intent a browser sends for a link: VIEW with the BROWSABLE category.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolves the manifest component that claims the link; its name, the alias, becomes the
        // class so LauncherActivity runs under it.
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        // setup() runs create, start and resume, during which the launcher starts the main screen
        // with the link.
        Robolectric.buildActivity(LauncherActivity::class.java, intent.setClassName(app, target.name)).setup()
        AppDriver.idle()
        deliver(shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun aNotificationsPushOpensTheNotificationsTabOnTheRunningMainScreen() {
        main = AppDriver.launchSignedIn()
        tapPush(1, "https://www.caldavia.com/notifications")
        assertEquals(QTab.NOTIFS, main.tabBar!!.selectedTabType)
    }

    @Test
    fun aDigestPushOpensTheFeedAtItsUrlAndAnotherPushOpensHome() {
        main = AppDriver.launchSignedIn()
        val digest = "https://www.caldavia.com/?et=2&digest=7"
        // A type 2 push shows its own URL as the feed page.
        tapPush(2, digest)
        assertTrue(shown().toString(), digest in shown())
        // A type 3 push about a question still lands on the feed tab at the feed URL, and the
        // digest page is gone.
        tapPush(3, Q1)
        assertEquals(QTab.FEED, main.tabBar!!.selectedTabType)
        assertTrue(shown().toString(), FEED in shown() && digest !in shown())
    }

    @Test
    fun anExternalIntentOpensItsUrlInAContentScreen() {
        main = AppDriver.launchSignedIn()
        // The single-top flag sends this through onNewIntent on the running screen.
        deliver(Intent(app, QuoraActivity::class.java).setAction(QuoraActivity.ACTION_EXTERNAL_INTENT)
            .putExtra("url", Q1).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
        // nextStartedActivity removes the content screen's start from the record as it reads it.
        val content = shadowOf(app).nextStartedActivity
        assertEquals(ActionBarContentActivity::class.java.name to Q1, content.component!!.className to content.getStringExtra("url"))
    }

    @Test
    fun aLinkToATabOpensThatTabAtTheLink() {
        main = AppDriver.launchSignedIn()
        follow("https://www.caldavia.com/spaces?ref=mail")
        assertEquals(QTab.SPACES, main.tabBar!!.selectedTabType)
        assertTrue(shown().toString(), "https://www.caldavia.com/spaces?ref=mail" in shown())
    }

    @Test
    fun aLinkToAnotherPagePushesItOverTheFeed() {
        main = AppDriver.launchSignedIn()
        follow(Q1)
        assertTrue(shown().toString(), Q1 in shown() && FEED !in shown())
    }

    @Test
    fun aResumeLaterThanTheSettingsDelayClosesPagesAndReturnsToTheFeed() {
        main = AppDriver.launchSignedIn()
        // Each call sends the setExperimentVariant message, stamped with the current time.
        val variant = { v: String -> AppDriver.send(main, FEED, """{"messageName":"setExperimentVariant","data":
            {"timestamp":${System.currentTimeMillis()},"experiment":"app_refresh_close_modals","variant":"$v"}}""") }
        variant("0.001") // minutes: 60 ms
        AppDriver.send(main, FEED, """{"messageName":"openURL","data":{"url":"$Q1"}}""")
        assertTrue(shown().toString(), Q1 in shown())
        // The 200 ms pause is longer than the 60 ms delay, so the resume counts as late.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(main); Thread.sleep(200); callActivityOnResume(main) }
        AppDriver.idle()
        assertTrue(shown().toString(), Q1 !in shown() && FEED in shown())
        variant("") // the setting outlives the test in this JVM
    }

    @Test
    @Suppress("DEPRECATION") // the client overrides shouldOverrideUrlLoading's String form
    fun aLinkToAnotherSiteLeavesTheAppThroughAChooserOfBrowsers() {
        main = AppDriver.launchSignedIn()
        // Two browser activities are registered, each with an https VIEW filter, so the chooser
        // has apps to offer.
        val pm = shadowOf(app.packageManager)
        val browsers = listOf("org.mozilla.firefox", "com.android.chrome")
        browsers.map { ComponentName(it, "$it.Browser") }.forEach {
            pm.addActivityIfNotPresent(it)
            pm.addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("https") })
        }
        val web = AppDriver.page(main, FEED)
        val out = "https://en.wikipedia.org/wiki/Caldera"
        // Calls the client's String overload directly; true means the app handles the URL itself
        // and does not load it in the WebView.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, out))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser's main intent and its initial intents are combined so that every offered
        // intent is checked.
        val offered = listOf(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!) +
            chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }
        // Each browser package must be offered, and every offered intent must carry the outside
        // URL.
        assertEquals(browsers.toSet() to setOf(out), offered.map { it.`package` }.toSet() to offered.map { it.dataString }.toSet())
    }
}
