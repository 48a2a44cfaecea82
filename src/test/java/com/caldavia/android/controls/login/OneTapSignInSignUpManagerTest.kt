/*
 * Checks One Tap sign-in started from the signup page. The device's Google account is named
 * through the stubs.google.account system property, and the picker activity's result is handed
 * back to the signup screen. The server must then receive an ID token whose payload holds that
 * account's email, and LoginManager must report signed in. The property is cleared after each
 * test.
 */
package com.caldavia.android.controls.login

import com.caldavia.android.AppDriver
import com.caldavia.stubserver.SiteServerRule
import com.google.android.gms.auth.api.identity.AccountPickerActivity
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OneTapSignInSignUpManagerTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
    }

    @After
    fun noAccount() {
        System.clearProperty("stubs.google.account")
    }

    @Test
    fun oneTapFromTheSignupPageSignsInWithTheDevicesGoogleAccount() {
        // The account is given as a display name followed by the email in angle brackets.
        System.setProperty("stubs.google.account", "Ann Lee <ann@example.com>")
        val signup = AppDriver.launch()
        AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"autoLoginWithGoogleAccount","data":{"oneTap":true}}""")
        val picker = AppDriver.await { shadowOf(signup).nextStartedActivityForResult }!!
        // Runs the account picker on the intent signup started and reads the result it sets.
        val chosen = shadowOf(Robolectric.buildActivity(AccountPickerActivity::class.java, picker.intent).setup().get())
        shadowOf(signup).receiveResult(picker.intent, chosen.resultCode, chosen.resultIntent)

        val signIn = AppDriver.await { site.server().actions("google_sign_in_sign_up_with_id_token").firstOrNull() }!!
        // The payload is the token's second dot-separated segment, decoded as base64url into the
        // claims JSON.
        val claims = String(Base64.getUrlDecoder().decode(signIn.data.get("google_id_token").asString.split(".")[1]))
        assertTrue(claims, claims.contains("\"email\":\"ann@example.com\""))
        // Waits until LoginManager reports signed in; ?: false turns a wait that gives null into a
        // failed assertion.
        assertTrue(AppDriver.await { LoginManager.isProbablyLoggedIn().takeIf { it } } ?: false)
    }
}
