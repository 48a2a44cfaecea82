package com.caldavia.android.controls.login

import android.app.Activity
import com.caldavia.android.AppDriver
import com.caldavia.stubserver.SiteServerRule
import com.google.android.gms.auth.api.credentials.IdentityProviders
import com.google.android.gms.auth.api.identity.DeviceAccounts
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Smart Lock, the Google sign-in a page asks for without One Tap. */
@RunWith(RobolectricTestRunner::class)
class SmartLockLoginManagerTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
    }

    private val device = RuntimeEnvironment.getApplication()

    @After
    fun noAccount() {
        System.clearProperty("stubs.google.account")
    }

    /** A new run of the app on the same device, signed out: a run tries auto login once. */
    private fun newRun(): Activity {
        LoginManager.setLoginState(false, false, null)
        LoginManager::class.java.getDeclaredField("autoLoginAttempted").apply { isAccessible = true }.set(null, false)
        return AppDriver.launch()
    }

    private fun autoLogin(signup: Activity, data: String) =
        AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"autoLoginWithGoogleAccount","data":$data}""")

    private fun results(count: Int) = AppDriver.await {
        site.server().actions("smart_lock_login_result").map { it.data["success"].asBoolean }.takeIf { it.size == count }
    }

    @Test
    fun smartLockSignsInWithTheSavedPasswordOrTheDevicesGoogleAccount() {
        // A password the signup page saves, One Tap unused, is what the next run signs in with.
        for ((i, password) in listOf("pw1", "pw2").withIndex()) {
            val signup = newRun()
            AppDriver.send(signup, AppDriver.SIGNUP,
                """{"messageName":"saveCredentials","data":{"email":"ann@example.com","password":"$password"}}""")
            AppDriver.await { DeviceAccounts.savedCredentials(device).singleOrNull { it.optString("password") == password } }!!
            autoLogin(signup, """{"oneTap":false}""")
            val login = AppDriver.await { site.server().actions("email_password_auto_login").getOrNull(i) }!!
            assertEquals("ann@example.com" to password, login.data["email"].asString to login.data["password"].asString)
            assertEquals(List(i + 1) { true }, results(i + 1))
            assertTrue(LoginManager.isProbablyLoggedIn())
        }
        DeviceAccounts.deleteCredential(device, "ann@example.com", null)

        // A saved Google credential signs in the device's account: the server gets its auth code.
        for ((i, email) in listOf("ann@example.com", "bob@example.com").withIndex()) {
            System.setProperty("stubs.google.account", email)
            DeviceAccounts.saveCredential(device, email, null, IdentityProviders.GOOGLE, null)
            autoLogin(newRun(), "{}")
            val code = AppDriver.await { site.server().actions("google_auto_login").getOrNull(i) }!!.data["auth_code"].asString
            val claims = String(Base64.getUrlDecoder().decode(code.removePrefix("4/")))
            assertTrue(claims, claims.contains("\"email\":\"$email\""))
            assertEquals(List(i + 3) { true }, results(i + 3))
            DeviceAccounts.deleteCredential(device, email, IdentityProviders.GOOGLE)
        }

        // Nothing saved and no account: the failure is reported and the run stays signed out.
        System.clearProperty("stubs.google.account")
        autoLogin(newRun(), """{"oneTap":false}""")
        assertEquals(List(4) { true } + false, results(5))
        assertFalse(LoginManager.isProbablyLoggedIn())
    }
}
