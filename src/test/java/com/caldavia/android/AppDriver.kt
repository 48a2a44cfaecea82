package com.caldavia.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.caldavia.android.components.activities.LauncherActivity
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.networking.QAsyncHTTPRequest
import java.util.concurrent.Semaphore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app as Android does under Robolectric: the launcher intent, then each activity by the
 * intent the app sent; a page's part is played through the bridge object on its WebView.
 */
object AppDriver {
    const val SIGNUP = "https://www.caldavia.com/signup"
    const val FEED = "https://www.caldavia.com/"

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A new install opens signed out: the launcher starts the signup page. */
    fun launch(): Activity {
        freeRequestSlots()
        // Activities an earlier run in this test started are no part of this run.
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) continue
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), LauncherActivity::class.java)
        Robolectric.buildActivity(LauncherActivity::class.java, launch).setup()
        return startNext()
    }

    /**
     * The signup page tells the app of a sign-in, and the app opens its main screen. A process
     * that signed in before (an earlier test of the class) opens the main screen at once.
     */
    fun launchSignedIn(): QuoraActivity {
        val first = launch()
        if (first is QuoraActivity) return first
        send(first, SIGNUP, """{"messageName":"loginStateChanged","data":{"isLoggedIn":true}}""")
        return startNext() as QuoraActivity
    }

    /**
     * Each run of the app is a process of its own. The app frees a request slot in onPostExecute on
     * the main looper, which Robolectric empties after each test: slots an earlier test's run still
     * held are given back, as a new process starts with all of them.
     */
    private fun freeRequestSlots() {
        val slots = requestSlot("availableRequest") as Semaphore
        slots.drainPermits()
        slots.release(requestSlot("MAX_CONCURRENT_REQUEST") as Int)
    }

    private fun requestSlot(name: String) =
        QAsyncHTTPRequest::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)

    /** Waits until no request of the app is under way: all its request slots are free. */
    fun awaitNoRequests() = await {
        (requestSlot("availableRequest") as Semaphore).availablePermits().takeIf { it == requestSlot("MAX_CONCURRENT_REQUEST") }
    }

    fun startNext(): Activity {
        idle()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
    }

    /** The page loaded from url in the activity sends message as its script would. */
    fun send(activity: Activity, url: String, message: String) {
        val bridge = shadowOf(page(activity, url)).getJavascriptInterface("QuoraAndroid")
        bridge.javaClass.getMethod("sendMessage", String::class.java).invoke(bridge, message)
        idle()
    }

    /** The page sends message in the bridge's other form, with two plain strings. */
    fun send(page: WebView, message: String, data1: String?, data2: String?) {
        val bridge = shadowOf(page).getJavascriptInterface("QuoraAndroid")
        bridge.javaClass.getMethod("sendMessage", String::class.java, String::class.java, String::class.java)
            .invoke(bridge, message, data1, data2)
        idle()
    }

    /** The WebView of the activity that loaded url. */
    fun page(activity: Activity, url: String): WebView =
        webViews(activity.window.decorView).first { shadowOf(it).lastLoadedUrl == url }

    /** Polls get, running the main looper's posted work, until it gives a value or 10 s pass. */
    fun <T> await(get: () -> T?): T? {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
