package com.caldavia.android.controls.login

import android.app.Notification
import android.app.NotificationManager
import com.caldavia.android.AppDriver
import com.caldavia.android.R
import com.caldavia.android.components.activities.FullScreenActivity
import com.caldavia.stubserver.SiteServerRule
import com.facebook.AccessToken
import com.google.android.gms.auth.api.identity.AccountPickerActivity
import com.google.android.gms.auth.api.identity.DeviceAccounts
import java.io.File
import java.util.Date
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

    private fun facebookSignedIn() = AccessToken.setCurrentAccessToken(AccessToken("fb-token", "42", listOf("email"), Date()))

    @Test
    fun aPagesLogoutSignsOutOfFacebookClearsNotificationsAndReopensSignup() {
        val main = AppDriver.launchSignedIn()
        facebookSignedIn()
        val notifications = main.getSystemService(NotificationManager::class.java)
        notifications.notify(3, Notification.Builder(main, "channel_default").setSmallIcon(R.drawable.logomark).build())

        AppDriver.send(main, AppDriver.FEED,
            """{"messageName":"loginStateChanged","data":{"isLoggedIn":false,"userInitiatedLogout":true}}""")
        assertFalse(LoginManager.isProbablyLoggedIn())
        assertNull(AccessToken.getCurrentAccessToken())
        assertEquals(0, shadowOf(notifications).size())
        assertTrue(AppDriver.startNext() is FullScreenActivity)
    }

    @Test
    fun aPasswordTheSignupPageSavesIsOfferedToGoogleOnceTheMainScreenOpens() {
        val signup = AppDriver.launch()
        AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"autoLoginWithGoogleAccount","data":{"oneTap":true}}""")
        AppDriver.send(signup, AppDriver.SIGNUP,
            """{"messageName":"saveCredentials","data":{"email":"ann@example.com","password":"pw1"}}""")
        AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"loginStateChanged","data":{"isLoggedIn":true}}""")
        val main = AppDriver.startNext()

        val prompt = AppDriver.await { shadowOf(main).nextStartedActivityForResult }!!
        assertEquals(26, prompt.requestCode)
        Robolectric.buildActivity(AccountPickerActivity::class.java, prompt.intent).setup()
        val saved = DeviceAccounts.savedCredentials(main).single()
        assertEquals("ann@example.com" to "pw1", saved.getString("id") to saved.getString("password"))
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
        val firebase = File(signup.filesDir, "analytics/events.txt").readText()
        val facebook = File(signup.filesDir, "appevents/events.txt").readText()
        assertTrue(firebase, firebase.contains(" sign_up method=google"))
        assertTrue(facebook, facebook.contains(" fb_mobile_complete_registration fb_registration_method=google"))
    }
}
