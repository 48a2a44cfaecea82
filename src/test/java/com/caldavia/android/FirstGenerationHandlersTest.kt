/*
 * Drives two entry points that are not activities. A c2dm RECEIVE intent, with extras that
 * describe a push, starts GCMIntentService. The test then checks the notification posted under id
 * 7, the activity and URL its tap opens, and the pnids the app reports back to the site server.
 * The referrer test waits for the start-up requests to end, sends an INSTALL_REFERRER broadcast
 * and checks the cookies and post-auth URL it leaves.
 */
package com.caldavia.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.caldavia.android.controls.login.LoginManager
import com.caldavia.android.model.QCookies
import com.caldavia.stubserver.SiteServerRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The first generation's handlers: the GCM push service and the install referrer receiver. */
@RunWith(RobolectricTestRunner::class)
class FirstGenerationHandlersTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aGcmMessagePostsItsNotificationAndIsMarkedReceived() {
        // Sets the login state to signed in before the push arrives; signOut resets it after each
        // test.
        LoginManager.setLoginState(true, false, null)
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GCMIntentService::class.java)
        mapOf("qmsg_type" to "push_notif", "push_type" to "1", "push_id" to "7", "pnid" to "p7", "language" to "en", "notif_count" to "1", "unread_msgs" to "0",
            "alert" to "Ann answered", "url" to "https://www.caldavia.com/q/soup").forEach { intent.putExtra(it.key, it.value) }
        // startCommand(0, 1) delivers the intent given to buildService to onStartCommand, with
        // flags 0 and start id 1.
        Robolectric.buildService(GCMIntentService::class.java, intent).create().startCommand(0, 1)
        // The id 7 looked up is the push_id extra sent above.
        val shown = AppDriver.await { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7) }!!
        assertEquals("You have a new notification: Ann answered",
            "${shown.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${shown.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        val tap = shadowOf(shown.contentIntent).savedIntent
        // The tap must open the main activity with the same url extra the push carried.
        assertEquals(listOf(QuoraActivity::class.java.name, "https://www.caldavia.com/q/soup"), listOf(tap.component!!.className, tap.getStringExtra("url")))
        // pnids is compared as JSON text, so exactly the one-element array holding the pnid extra
        // is expected.
        assertEquals("[\"p7\"]", AppDriver.await { site.server().actions("mark_push_notifications").firstOrNull() }!!.data.get("pnids").toString())
    }

    /** The app's state outlives a test in this JVM: each test starts signed out, as a new install. */
    @After
    fun signOut() = LoginManager.setLoginState(false, false, null)

    @Test
    fun anInstallReferrerSetsTheBrowserCookiesOfASignedOutInstall() {
        // The app's start-up requests use the cookie store from their own threads, and Robolectric's is
        // not thread-safe: the broadcast comes once they are done
        val startUp = listOf("product_monitor_log", "log_user_silo_switch_mobile")
        // Passes once both start-up actions have reached the server, in any order; the result is
        // not asserted, so a timeout shows up only in the cookie check.
        AppDriver.await { site.server().actions().takeIf { sent -> sent.map { it.name }.containsAll(startUp) } }
        AppDriver.awaitNoRequests()
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER")
            .putExtra("referrer", "%7B%22b%22%3A%22b42%22%2C%22refb%22%3A%22r9%22%2C%22nexthttp%22%3A%22%2Fq%2Fsoup%22%7D"))
        AppDriver.idle()
        // Each expected value corresponds to one field carried in the referrer extra.
        assertEquals(listOf("b42", "r9", "/q/soup"), listOf(QCookies.getCookie("b"), QCookies.getCookie("refb"), Quora.postAuthUrl))
    }
}
