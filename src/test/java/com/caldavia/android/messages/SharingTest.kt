/*
 * Checks image input from a page and sharing out of and into the app. An image picked in another
 * app is uploaded and its URL sent back to the page. A photo chosen in the editor's strip is
 * copied and served back through the app's WebViewClient. Share targets (another app's share
 * sheet, the clipboard, Facebook) are started and logged. Other apps are simulated by registering
 * activities and intent filters on the shadow package manager, and their results are fed back with
 * receiveResult. Two more tests cover text shared into the app reaching the page as
 * openShareModal, and the photo strip no longer rebinding on theme updates after its screen is
 * recreated.
 */
package com.caldavia.android.messages

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import androidx.recyclerview.widget.RecyclerView
import com.caldavia.android.AppDriver
import com.caldavia.android.R
import com.caldavia.android.components.activities.LauncherActivity
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.util.ImageUtil
import com.caldavia.stubserver.SiteServerRule
import com.facebook.FacebookActivity
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Images a page asks for, and sharing out of and into the app. */
@RunWith(RobolectricTestRunner::class)
class SharingTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
    }

    private fun send(main: Activity, name: String, data: String = "{}") =
        AppDriver.send(main, AppDriver.FEED, """{"messageName":"$name","data":$data}""")

    private fun script(main: Activity) = shadowOf(AppDriver.page(main, AppDriver.FEED)).lastEvaluatedJavascript

    /** The device has an app of this package whose activity handles action for mime type. */
    private fun installApp(main: Activity, pkg: String, action: String, type: String) {
        // The activity is named pkg.Main; its filter takes the action, the default category and
        // the MIME type, so intent resolution can pick it.
        val component = ComponentName(pkg, "$pkg.Main")
        val pm = shadowOf(main.packageManager)
        // addActivityIfNotPresent returns the activity's info, and exported is set on that.
        pm.addActivityIfNotPresent(component).exported = true
        pm.addIntentFilterForActivity(component, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataType(type)
        })
    }

    /**
     * Waits for the next activity this screen started for a result; !! fails the test if none
     * starts.
     */
    private fun started(main: Activity) = AppDriver.await { shadowOf(main).nextStartedActivityForResult }!!

    @Test
    fun aPickedImageIsUploadedAndThePageGetsItsUrl() {
        val main = AppDriver.launchSignedIn()
        send(main, "PageReady")
        installApp(main, "com.example.gallery", Intent.ACTION_GET_CONTENT, "image/*")
        send(main, "inputImage", """{"action":"upload_profile_photo","allow_remove_image":false}""")
        // The first button of the menu sheet opened by inputImage leads here to the picker
        // activity.
        main.findViewById<ViewGroup>(R.id.menu_sheet_button_list).getChildAt(0).performClick()
        val picker = started(main)
        val image = File(main.cacheDir, "picked.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4, 5)) }
        // The picked file's URI is returned with RESULT_OK to the request that started the picker.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))

        val upload = AppDriver.await { site.server().uploads().firstOrNull() }!!
        assertArrayEquals(image.readBytes(), upload.bytes)
        // The upload carries the action given in the inputImage message.
        assertEquals("upload_profile_photo", upload.data[0].asJsonObject.get("action").asString)
        val finished = AppDriver.await { script(main).takeIf { it.contains("imageUploadFinished") } }!!
        // The page's JSON escapes slashes as \/, so the expected URL is escaped the same way
        // before the substring check.
        assertTrue(finished, finished.contains(""""url":"${upload.url.replace("/", "\\/")}""""))
    }

    @Test
    fun aPhotoPickedInTheEditorsStripIsServedToThePageByteForByte() {
        val main = AppDriver.launchSignedIn()
        send(main, "PageReady")
        // The device's gallery holds one photo (its bytes registered: Robolectric's media provider
        // opens files through a JDK field this JVM keeps closed).
        val bytes = byteArrayOf(9, 8, 7, 6, 5)
        val photo = main.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "p.jpg") })!!
        shadowOf(main.contentResolver).registerInputStreamSupplier(photo) { bytes.inputStream() }
        // The image permission is granted before the strip is shown.
        shadowOf(main.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        send(main, "showPhotoSelector", """{"visible":true}""")
        val strip = main.findViewById<RecyclerView>(R.id.photo_selector_preview)
        // The strip gets an exact 1000 by 200 size and is laid out so its children exist; without
        // layout, getChildAt would find none.
        strip.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        strip.layout(0, 0, 1000, 200)
        // The file names before the click, so the new copy is the only name not in this set.
        val before = ImageUtil.imageDirectory!!.list().orEmpty().toSet()
        strip.getChildAt(2).performClick() // camera, gallery, then the photo
        assertTrue(script(main).contains("'imageSelected'"))

        // single fails if the click made no new file or more than one.
        val copy = ImageUtil.imageDirectory!!.listFiles()!!.single { it.name !in before }
        val web = AppDriver.page(main, AppDriver.FEED)
        // Requests the copy by its encoded path under the site's local_file path; the app's client
        // must answer with a response whose stream holds the photo's bytes.
        val served = shadowOf(web).webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://www.caldavia.com/quora/local_file" + Uri.encode(copy.path))
            // Only the URL matters; the other methods describe a plain GET subresource request
            // with no headers.
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })!!
        assertArrayEquals(bytes, served.data.readBytes())
    }

    @Test
    fun nativeShareSheetSendsThatAppsTextLogsTheShareAndTellsThePage() {
        val main = AppDriver.launchSignedIn()
        send(main, "PageReady")
        installApp(main, "com.whatsapp", Intent.ACTION_SEND, "text/plain")
        send(main, "showNativeShareSheet", """{"share_subject":"S","share_text":"plain",
            "share_text_data":{"whatsapp_share_text":"for whatsapp"},"share_priority_packages":["com.whatsapp"],"target":{"aid":9}}""")
        // Item 0 is the app listed in share_priority_packages.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)

        val shared = shadowOf(main).nextStartedActivity
        assertEquals("com.whatsapp", shared.component!!.packageName)
        // The text comes from share_text_data's entry for that app, not from share_text.
        assertEquals("for whatsapp", shared.getStringExtra(Intent.EXTRA_TEXT))
        val log = AppDriver.await { site.server().actions("share_log_package").firstOrNull() }!!
        assertEquals("com.whatsapp", log.data.get("target_app").asString)
        // buttonIndex -1 tells the page the sheet was dismissed.
        assertTrue(script(main).contains("""client.handleMessage('nativeShareSheetDismissed', {"buttonIndex":-1})"""))
    }

    @Test
    fun copyLinkPutsTheUrlOnTheClipboardAndSaysSo() {
        val main = AppDriver.launchSignedIn()
        send(main, "shareCopyURL", """{"url":"https://www.caldavia.com/q/1"}""")
        val clip = (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("https://www.caldavia.com/q/1", clip.getItemAt(0).text)
        // Copying also shows a toast with the copy_successful string.
        assertEquals(main.getString(R.string.copy_successful), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFacebookShareThatCompletesIsLogged() {
        val main = AppDriver.launchSignedIn()
        send(main, "shareFacebook", """{"url":"https://www.caldavia.com/q/1","share_type":"answer"}""")
        val dialog = started(main)
        // A FacebookActivity is built from the intent the app started, and its result code and
        // intent are handed back to the main screen.
        val fb = shadowOf(Robolectric.buildActivity(FacebookActivity::class.java, dialog.intent).setup().get())
        shadowOf(main).receiveResult(dialog.intent, fb.resultCode, fb.resultIntent)
        val log = AppDriver.await { site.server().actions("share_log_facebook").firstOrNull() }!!
        assertEquals("answer", log.data.get("share_type").asString)
    }

    @Test
    fun aSecondFacebookShareThatCompletesIsLoggedOnce() {
        val main = AppDriver.launchSignedIn()
        // The server is shared across the class, so the earlier count is dropped and only this
        // test's logs are looked at.
        val before = site.server().actions("share_log_facebook").size
        send(main, "shareFacebook", """{"url":"https://www.caldavia.com/q/1","share_type":"answer"}""")
        // The first share is started but never completes.
        started(main)
        send(main, "shareFacebook", """{"url":"https://www.caldavia.com/q/2","share_type":"answer"}""")
        val dialog = started(main)
        val fb = shadowOf(Robolectric.buildActivity(FacebookActivity::class.java, dialog.intent).setup().get())
        shadowOf(main).receiveResult(dialog.intent, fb.resultCode, fb.resultIntent)
        AppDriver.await { site.server().actions("share_log_facebook").drop(before).firstOrNull() }!!
        // Lets outstanding requests finish, so a second log, if one were posted, would be counted
        // before the exact-list check.
        AppDriver.awaitNoRequests()
        assertEquals(listOf("answer"), site.server().actions("share_log_facebook").drop(before).map { it.data.get("share_type").asString })
    }

    @Test
    fun textSharedIntoTheAppOpensTheShareModalOfThePage() {
        // The share intent names LaunchFromUrlActivity but is used to build LauncherActivity; the
        // next started screen is the main one.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a thought")
            .setClassName(AppDriver.launchSignedIn(), "com.caldavia.android.components.activities.LaunchFromUrlActivity")
        Robolectric.buildActivity(LauncherActivity::class.java, share).setup()
        val main = AppDriver.startNext() as QuoraActivity
        send(main, "PageReady")
        // The page registers for openShareModal after PageReady, and the shared text then arrives
        // as shareText.
        send(main, "registerForMessage", """{"messageName":"openShareModal"}""")
        assertEquals("""if(typeof(client) != 'undefined') { client.handleMessage('openShareModal', {"shareText":"a thought"});}""",
            script(main))
    }

    @Test
    fun theEditorsPhotoStripStopsFollowingThemeUpdatesOnceItsPageIsDestroyed() {
        val main = AppDriver.launchSignedIn()
        send(main, "PageReady")
        send(main, "showPhotoSelector", """{"visible":true}""")
        // Counts onChanged calls on the strip's adapter.
        var rebinds = 0
        main.findViewById<RecyclerView>(R.id.photo_selector_preview).adapter!!.registerAdapterDataObserver(
            object : RecyclerView.AdapterDataObserver() { override fun onChanged() { rebinds++ } })
        send(main, "updateTheme", """{"theme":"light"}""")
        // One theme update rebinds the strip once.
        assertEquals(1, rebinds)
        main.recreate() // the screen is destroyed, and with it the page's controller
        AppDriver.idle()
        // The update is sent to a new signed-in screen; the destroyed screen's strip keeps its
        // count at 1.
        send(AppDriver.launchSignedIn(), "updateTheme", """{"theme":"light"}""")
        assertEquals(1, rebinds)
    }
}
