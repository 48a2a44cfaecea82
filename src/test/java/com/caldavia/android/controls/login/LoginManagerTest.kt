/*
 * Tests LoginManager's reactions to page messages from the signup page (AppDriver.launch) or the
 * main screen. These cover logout, a saved password offered to Google's device accounts, Facebook
 * connect answered through page callbacks, Facebook disconnect, and signup tracking written to
 * Firebase and Facebook event files. Google and Facebook screens are activities built with
 * Robolectric, and their results are fed back to the asking screen with receiveResult. Every test
 * ends with login state reset to signed out.
 */
package com.caldavia.android.controls.login

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.caldavia.android.AppDriver
import com.caldavia.android.R
import com.caldavia.android.components.activities.FullScreenActivity
import com.caldavia.stubserver.SiteServerRule
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.google.android.gms.auth.api.identity.AccountPickerActivity
import com.google.android.gms.auth.api.identity.DeviceAccounts
import java.io.File
import java.util.Date
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Login state, saved passwords, Facebook and signup tracking, each from a page's message. */
@RunWith(RobolectricTestRunner::class)
class LoginManagerTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
    }

    /** The app's state outlives a test in this JVM: each test starts signed out, as a new install. */
    @After
    fun signOut() = LoginManager.setLoginState(false, false, null)

    /**
     * Sets a current Facebook token with the email permission, issued now, so that logout and
     * disconnect have something to clear.
     */
    private fun facebookSignedIn() = AccessToken.setCurrentAccessToken(AccessToken("fb-token", "42", listOf("email"), Date()))

    @Test
    fun aPagesLogoutSignsOutOfFacebookClearsNotificationsAndReopensSignup() {
        val main = AppDriver.launchSignedIn()
        facebookSignedIn()
        val notifications = main.getSystemService(NotificationManager::class.java)
        // Posts notification 3 so that clearing the tray on logout can be seen.
        notifications.notify(3, Notification.Builder(main, "channel_default").setSmallIcon(R.drawable.logomark).build())

        // The logout is user-initiated, which is the case that also signs out of Facebook and
        // reopens signup.
        AppDriver.send(main, AppDriver.FEED,
            """{"messageName":"loginStateChanged","data":{"isLoggedIn":false,"userInitiatedLogout":true}}""")
        assertFalse(LoginManager.isProbablyLoggedIn())
        assertNull(AccessToken.getCurrentAccessToken())
        // No notifications may be left in the tray.
        assertEquals(0, shadowOf(notifications).size())
        assertTrue(AppDriver.startNext() is FullScreenActivity)
    }

    @Test
    fun aPasswordTheSignupPageSavesIsOfferedToGoogleOnceTheMainScreenOpens() {
        val signup = AppDriver.launch()
        // One Tap is asked for first, then the password is saved and login reported. The save
        // prompt is expected only on the main screen, not on signup.
        AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"autoLoginWithGoogleAccount","data":{"oneTap":true}}""")
        AppDriver.send(signup, AppDriver.SIGNUP,
            """{"messageName":"saveCredentials","data":{"email":"ann@example.com","password":"pw1"}}""")
        AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"loginStateChanged","data":{"isLoggedIn":true}}""")
        val main = AppDriver.startNext()

        val prompt = AppDriver.await { shadowOf(main).nextStartedActivityForResult }!!
        assertEquals(26, prompt.requestCode)
        // The account picker runs on the prompt's intent. Afterwards the device store must hold
        // exactly one credential, since single() throws on zero or several.
        Robolectric.buildActivity(AccountPickerActivity::class.java, prompt.intent).setup()
        val saved = DeviceAccounts.savedCredentials(main).single()
        assertEquals("ann@example.com" to "pw1", saved.getString("id") to saved.getString("password"))
    }

    @Test
    fun aPageAskingForFacebookGetsTheTokenOfItsLoginOrNothingWhenTheUserBacksOut() {
        /** A run's signup page asks for Facebook; the read login asks for the scope of its url. */
        fun connect(callbackId: Int): Pair<Activity, Intent> {
            // Each call starts a fresh signup screen, and PageReady lets messages reach its page.
            val signup = AppDriver.launch()
            AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"PageReady","data":{}}""")
            AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"showOauthConnectDialog","data":{"provider":"facebook",""" +
                """"callbackId":"$callbackId","url":"https://www.facebook.com/dialog/oauth?scope=email,user_friends"}}""")
            // nextStartedActivityForResult removes the read login's start from the record; its
            // permissions come from the URL's comma-separated scope.
            val read = shadowOf(signup).nextStartedActivityForResult.intent
            assertEquals(listOf("email", "user_friends"), read.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS))
            return signup to read
        }
        // An empty string stands for no evaluated script, so the startsWith checks never meet
        // null.
        fun js(signup: Activity) = shadowOf(AppDriver.page(signup, AppDriver.SIGNUP)).lastEvaluatedJavascript ?: ""

        // Two runs with different callback ids check that each answer goes to the id its request
        // carried.
        for (callbackId in listOf(7, 8)) {
            val (signup, read) = connect(callbackId)
            // Runs the Facebook screen on the intent and passes its result code and data back to
            // signup as that request's result.
            fun dialog(intent: Intent) = shadowOf(Robolectric.buildActivity(FacebookActivity::class.java, intent).setup().get())
                .let { shadowOf(signup).receiveResult(intent, it.resultCode, it.resultIntent) }
            dialog(read)
            dialog(shadowOf(signup).nextStartedActivityForResult.intent) // then the publish login
            // The answer's JSON lies between the first comma and the trailing ");". For example,
            // "client.invokeCallback(7,{...});" gives "{...}".
            val answer = JSONObject(AppDriver.await { js(signup).takeIf { it.startsWith("client.invokeCallback($callbackId,") } }!!
                .substringAfter(',').removeSuffix(");"))
            val token = AccessToken.getCurrentAccessToken()!!
            // expiresIn must equal the token's expiry in epoch milliseconds, as a string.
            assertEquals(listOf(true, "facebook", token.token, token.userId, token.expires.time.toString()),
                listOf("success", "provider", "access_token", "userID", "expiresIn").map { answer.get(it) })
        }
        val (signup, read) = connect(9)
        // Cancelling the read login starts no publish login and must send no callback for id 9.
        shadowOf(signup).receiveResult(read, Activity.RESULT_CANCELED, null)
        AppDriver.idle()
        assertFalse(js(signup).startsWith("client.invokeCallback(9,"))
    }

    @Test
    fun disconnectFacebookFromAPageLogsOutOfFacebook() {
        val signup = AppDriver.launch()
        facebookSignedIn()
        AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"disconnectFacebook","data":{}}""")
        assertNull(AccessToken.getCurrentAccessToken())
    }

    @Test
    fun aSignupIsReportedToFirebaseAndFacebook() {
        val signup = AppDriver.launch()
        AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"logSignupForTracking","data":{"method":"google"}}""")
        // Both trackers write their events as text under the app's files directory, where the test
        // reads them back.
        val firebase = File(signup.filesDir, "analytics/events.txt").readText()
        val facebook = File(signup.filesDir, "appevents/events.txt").readText()
        // Each event appears as a space, the event name, then name=value parameters.
        assertTrue(firebase, firebase.contains(" sign_up method=google"))
        assertTrue(facebook, facebook.contains(" fb_mobile_complete_registration fb_registration_method=google"))
    }
}
