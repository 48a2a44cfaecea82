/*
 * Feeds simulated FCM receive intents to FCMIntentService and follows each resulting notification
 * through a tap, its action button and a swipe. Each test checks the tray through the shadow
 * NotificationManager and the marks and calls the stub site server records. A push is posted under
 * two ids: pushId, and the hash code of its "pnid" string. push waits for the first and returns
 * the second. Tests that need a user launch a signed-in app first, and signOut runs after each
 * test.
 */
package com.caldavia.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.controls.login.LoginManager
import com.caldavia.android.fragments.qwvf.QWebView
import com.caldavia.stubserver.SiteServerRule
import com.google.firebase.messaging.FirebaseMessagingService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push messages become notifications; taps, buttons and swipes on them reach the server. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {
    companion object {
        /**
         * As a class rule, one stub server serves every test in the class, and its recorded
         * actions build up across them.
         */
        @ClassRule @JvmField val site = SiteServerRule()
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the notification shadow afresh and counts reflect the current
     * tray.
     */
    private val tray get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** The app's state outlives a test in this JVM: each test starts signed out, as a new install. */
    @After
    fun signOut() = LoginManager.setLoginState(false, false, null)

    /** FCM hands the app a push about an answer; its notification (the summary posts last) is returned. */
    private fun push(pushId: Int, vararg more: Pair<String, String>): Notification {
        // An explicit class on the receive action sends the intent straight to this service.
        val intent = Intent(FirebaseMessagingService.ACTION_RECEIVE).setClass(app, FCMIntentService::class.java)
        (arrayOf("qmsg_type" to "push_notif", "push_type" to "1", "push_id" to "$pushId", "pnid" to "p$pushId",
            "alert" to "Ann answered", "url" to "https://www.caldavia.com/q/soup") + more).forEach { intent.putExtra(it.first, it.second) }
        // create then startCommand runs the service the way the system delivers one message.
        Robolectric.buildService(FCMIntentService::class.java, intent).create().startCommand(0, 1)
        // The notification under pushId proves the service has handled the message.
        AppDriver.await { tray.getNotification(pushId) }
        // The returned notification's id is the hash code of the pnid string, for example
        // "p11".hashCode() for push 11.
        return tray.getNotification("p$pushId".hashCode())
    }

    /**
     * Finds the mark action with the wanted state and returns its "pnids" as JSON text, for
     * example ["p11"].
     */
    private fun marked(state: String) = AppDriver.await {
        site.server().actions("mark_push_notifications").firstOrNull { it.data.get("state").asString == state }
    }!!.data.get("pnids").toString()

    @Test
    fun aPushIsMarkedReceivedAndShownOnTheDefaultChannel() {
        AppDriver.launchSignedIn()
        val shown = push(11)
        // The alert text becomes the notification text, and a plain push goes to channel_default.
        assertEquals("Ann answered" to "channel_default", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString() to shown.channelId)
        assertEquals("[\"p11\"]", marked("RECEIVED"))
    }

    @Test
    fun tappingItOpensItsPageOnTheMainScreenMarksItOpenedAndCleansTheTray() {
        AppDriver.launchSignedIn()
        push(12).contentIntent.send()
        // peek leaves the intent queued, so startNext can still start it.
        val tap = shadowOf(app).peekNextStartedActivity()
        assertEquals(QuoraActivity.ACTION_NOTIFICATION to "https://www.caldavia.com/q/soup", tap.action to tap.getStringExtra("url"))
        AppDriver.startNext()
        assertEquals("[\"p12\"]", marked("OPENED"))
        // Opening clears every notification of the push, not only the tapped one.
        assertEquals(0, tray.size())
    }

    @Test
    fun itsButtonCallsTheServersActionAndClearsIt() {
        AppDriver.launchSignedIn()
        // "actions" is a JSON array with one button. notif_type and snid are echoed in the server
        // call.
        val shown = push(13, "actions" to """[{"title":"Follow","identifier":"follow"}]""", "notif_type" to "5", "snid" to "s13")
        assertEquals("Follow", shown.actions.single().title)
        shown.actions.single().actionIntent.send()
        // The button's intent starts NotifActionService, which the test builds from the recorded
        // service intent and runs.
        Robolectric.buildService(NotifActionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val call = AppDriver.await { site.server().actions("handle_push_notif_action").firstOrNull() }!!.data
        // Dropping the "action" key leaves only the parameters. notif_type arrives as the number 5
        // although the extra was the string "5".
        assertEquals("""{"notif_type":5,"snid":"s13","action_id":"follow"}""", call.deepCopy().apply { remove("action") }.toString())
        assertEquals(0, AppDriver.await { tray.size().takeIf { it == 0 } })
    }

    @Test
    fun swipingItAwayMarksItClearedAndDropsItsGroup() {
        AppDriver.launchSignedIn()
        val shown = push(14)
        // The system takes the swiped notification off the tray, then sends its delete intent.
        app.getSystemService(NotificationManager::class.java).cancel("p14".hashCode())
        shown.deleteIntent.send()
        assertEquals("[\"p14\"]", marked("CLEARED"))
        // Once the swiped notification is cancelled, the other notification of the push goes too,
        // leaving the tray empty.
        assertEquals(0, AppDriver.await { tray.size().takeIf { it == 0 } })
    }

    @Test
    fun aPageAsksForThePermissionReadsTheSettingAndKeepsSummaryTemplates() {
        // Launched signed out, the app opens on the signup screen, whose page sends the messages
        // below.
        val signup = AppDriver.launch()
        val page = shadowOf(signup.findViewById<QWebView>(R.id.webview))
        AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"PageReady","data":{}}""")
        AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"registerForPushNotifications","data":{"callbackId":5}}""")
        // The page's request turns into a runtime request for POST_NOTIFICATIONS.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(signup).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The permission is granted first and the result is then delivered by hand, as a granted
        // result.
        signup.onRequestPermissionsResult(27, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        AppDriver.idle()
        // The stored callbackId 5 is answered with success once the grant arrives.
        assertEquals("""client.invokeCallback(5,{"success":true});""", page.lastEvaluatedJavascript)

        AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"getPushNotifSettings","data":{"callbackId":6}}""")
        // Once the grant is in, the setting reads as enabled.
        assertEquals("""client.invokeCallback(6,{"enabled":true});""", page.lastEvaluatedJavascript)
        AppDriver.send(signup, AppDriver.SIGNUP,
            """{"messageName":"updatePushNotificationCategories","data":{"categories":{"answers":{"summary":"%u new answers"}}}}""")
        // Category summary templates are kept in a file named "notifications" under filesDir.
        assertTrue(File(signup.filesDir, "notifications").readText().contains(""""answers":"%u new answers""""))
    }
}
