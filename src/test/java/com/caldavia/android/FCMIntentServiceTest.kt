/*
 * Checks that a signed-in launch sends the Firebase push token to the site server as a
 * sync_device_token action. installPlayServices first adds Play services and the Play Store to
 * Robolectric's package manager as system packages signed with a certificate read from
 * play-services-basement. AppDriver.launchSignedIn then opens the main screen. AppDriver.await
 * polls the server's recorded actions for up to 10 s.
 */
package com.caldavia.android

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.caldavia.stubserver.SiteServerRule
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FCMIntentServiceTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
    }

    @Test
    fun theMainScreenRegistersTheKeptPushTokenWithTheServer() {
        installPlayServices()
        AppDriver.launchSignedIn()
        // await gives null after 10 s, and the !! then fails the test with a NullPointerException
        // rather than an assertion message.
        val sync = AppDriver.await { site.server().actions("sync_device_token").firstOrNull() }!!
        // The expected value is whatever token FirebaseMessaging holds in this process, so the
        // test depends on no particular token text.
        assertEquals(FirebaseMessaging.getInstance().token.result, sync.data.get("device_token").asString)
    }

    /**
     * What a device with Play services has: Play services and the Play Store as system apps signed
     * with Google's key (the first certificate play-services-basement 18.9.0 checks against).
     */
    private fun installPlayServices() {
        // Reads a private static list by reflection; only its first entry's bytes are used, as
        // both the signatures and the signingInfo of each package.
        val certs = Class.forName("com.google.android.gms.common.zzn").getDeclaredField("zzb")
            .apply { isAccessible = true }.get(null) as List<*>
        val google = Signature(certs[0] as ByteArray)
        for (name in listOf("com.google.android.gms", "com.android.vending")) {
            @Suppress("DEPRECATION")
            val info = PackageInfo().apply {
                packageName = name
                versionCode = 252000000
                applicationInfo = ApplicationInfo().apply { packageName = name; flags = ApplicationInfo.FLAG_SYSTEM }
                signatures = arrayOf(google)
                signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(google)) }
            }
            shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
        }
    }
}
