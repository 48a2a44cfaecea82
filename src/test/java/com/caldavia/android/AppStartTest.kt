/*
 * Runs one cold start under Robolectric, with the app's requests going to the site server of the
 * class rule. The launcher activity is built from a launcher intent. Each later screen comes from
 * AppDriver.startNext, which takes the next intent the app started and builds that activity. The
 * only page action played is the signup page's sign-in message, sent through AppDriver.send. The
 * test checks the signup WebView's URL, the main screen's five tabs and the feed load. Along the
 * way show dumps and renders every screen.
 */
package com.caldavia.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.caldavia.android.components.activities.FullScreenActivity
import com.caldavia.android.components.activities.LauncherActivity
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.stubserver.SiteServerRule
import java.io.File
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android does, with Robolectric as the host and the stand-in site server behind
 * www.caldavia.com: the manifest's Application, LauncherActivity with the launcher intent, then
 * each activity the app starts. It plays only the host's part and, on the signup page, the page's
 * part after a sign-in. It prints what ran and writes a PNG of each screen under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
    }

    @Test
    fun startsSignedOutThenSignsInToTheMainScreen() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), LauncherActivity::class.java)
        // setup runs the activity through create, start and resume, so a startActivity call made
        // by the launcher is queued for startNext.
        show(Robolectric.buildActivity(LauncherActivity::class.java, launch).setup().get())

        val signup = show(AppDriver.startNext())
        assertTrue(signup is FullScreenActivity)
        // single fails if the signup screen holds no WebView or more than one.
        assertEquals(AppDriver.SIGNUP, shadowOf(AppDriver.webViews(signup.window.decorView).single()).lastLoadedUrl)

        // The signup page's script, after a sign-in, tells the app through its bridge object.
        AppDriver.send(signup, AppDriver.SIGNUP, """{"messageName":"loginStateChanged","data":{"isLoggedIn":true}}""")

        val main = show(AppDriver.startNext())
        assertTrue(main is QuoraActivity)
        // tabCount copes with the tab bar being either a TabLayout or a plain row of tab views.
        assertEquals(5, (main as QuoraActivity).findViewById<ViewGroup>(R.id.tab_bar_tabs).let { tabCount(it) })
        assertTrue(AppDriver.webViews(main.window.decorView).any { shadowOf(it).lastLoadedUrl == AppDriver.FEED })
        println("== Requests the stand-in server got")
        site.server().pages().forEach { println("  $it") }
        site.server().actions().forEach { println("  POST /api/do_action_POST ${it.name}") }
    }

    private fun show(activity: Activity): Activity {
        val root = activity.window.decorView
        // A finished activity is only named; its views are neither printed nor drawn.
        println("== ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finished)" else ""}")
        if (!activity.isFinishing) {
            printViews(root, "  ")
            AppDriver.webViews(root).forEach { println("  WebView asked for: ${shadowOf(it).lastLoadedUrl}") }
            // Exact 1080x1920 measure specs and the matching layout give the decor view a size
            // before drawing; without them it would draw at 0x0. The class's native graphics mode
            // is what puts real pixels in the bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The path is relative to the working directory, and FileOutputStream throws if
            // target/ does not exist there.
            val png = File("target/start-${activity.javaClass.simpleName}.png")
            FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  screen: $png")
        }
        return activity
    }

    private fun printViews(view: View, indent: String) {
        // Views that are not VISIBLE are skipped together with their whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Resource ids keep a package in the top byte, for example 0x7f for the app, so ushr 24 is
        // non-zero. Ids from View.generateViewId stay below 0x01000000 and are skipped. Any id the
        // lookup still rejects, such as NO_ID (-1), becomes null through runCatching.
        val id = if (view.id ushr 24 != 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        // A WebView is a ViewGroup, but its own children are left out of the dump.
        if (view is ViewGroup && view !is WebView) {
            for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
        }
    }

    /**
     * A TabLayout's only direct child is the strip that holds its tabs, so its count comes from
     * tabCount; any other ViewGroup is counted by its direct children.
     */
    private fun tabCount(tabs: ViewGroup): Int =
        (tabs as? com.google.android.material.tabs.TabLayout)?.tabCount ?: tabs.childCount
}
