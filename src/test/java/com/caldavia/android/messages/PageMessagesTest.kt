/*
 * Checks how the feed page's bridge messages reach native code and how native code answers.
 * Answers take two forms: client.invokeCallback with the message's callbackId, or
 * client.handleMessage wrapped in a typeof(client) guard. Each test calls feed() to launch a
 * signed-in main screen, send PageReady and get the active page's WebView. It then asserts on the
 * last JavaScript evaluated there. Native dialogs, action sheets, toasts and the new stories
 * button are found in the view tree by their text and clicked, using the private View extension at
 * the end of the file to collect matches into a list.
 */
package com.caldavia.android.messages

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.caldavia.android.AppDriver
import com.caldavia.android.AppDriver.FEED
import com.caldavia.android.R
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.stubserver.SiteServerRule
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The feed page's messages through its bridge: dispatch, native dialogs, toasts and page chrome. */
@RunWith(RobolectricTestRunner::class)
class PageMessagesTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
    }

    /**
     * Set by feed(); send() reads it, so every test must call feed() first.
     */
    private lateinit var main: QuoraActivity

    /** The signed-in main screen's feed page, once it has said PageReady. */
    private fun feed(): WebView {
        main = AppDriver.launchSignedIn()
        send("PageReady")
        // Walks from the pages manager to the active page's WebView; each !! fails the test if a
        // link is missing after PageReady.
        return main.pagesManager!!.activeQbf!!.webViewController!!.webview
    }

    private fun send(name: String, data: String = "{}") =
        AppDriver.send(main, FEED, """{"messageName":"$name","data":$data}""")

    /**
     * Only the most recent script is kept, so each assertion sees the latest answer.
     */
    private fun js(page: WebView) = shadowOf(page).lastEvaluatedJavascript

    @Test
    fun bridgeDispatchesBothMessageFormsAndDropsUnknownNames() {
        val page = feed()
        // This call hands over the page itself, with name and data as separate arguments; send()
        // below uses the JSON envelope form.
        AppDriver.send(page, "retrieveCookie", """{"name":"m-b","callbackId":"4"}""", null)
        // The cookie m-b has no value, so the answer carries an empty string.
        assertEquals("client.invokeCallback(4,{\"name\":\"m-b\",\"value\":\"\"});", js(page))

        // An unknown name evaluates no script: the last script is still the answer to callback 4,
        // not 5.
        send("noSuchMessage", """{"callbackId":"5"}""")
        assertEquals("client.invokeCallback(4,{\"name\":\"m-b\",\"value\":\"\"});", js(page))
        send("retrieveCookie", """{"name":"m-c","callbackId":"6"}""")
        assertEquals("client.invokeCallback(6,{\"name\":\"m-c\",\"value\":\"\"});", js(page))
    }

    @Test
    fun showAlertShowsADialogWhoseButtonAnswersThePage() {
        val page = feed()
        send("showAlert", """{"title":"Delete?","otherButtonTitles":["Delete"]}""")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Delete?", dialog.findViewById<TextView>(R.id.message).text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).runOneTask() // the click, before the dialog's dismissal
        // The single entry in otherButtonTitles is reported as buttonIndex 1.
        assertEquals("if(typeof(client) != 'undefined') { client.handleMessage('alertButtonClicked', {\"buttonIndex\":1});}", js(page))
    }

    @Test
    fun showActionSheetShowsTheButtonsAndTellsThePageWhichWasPressed() {
        val page = feed()
        send("showActionSheet", """{"title":"Answer","buttonTitles":["Edit","Delete"]}""")
        // Of the views containing "Delete", single picks the one shown; the click goes to its
        // parent row.
        val item = main.window.decorView.findViewsWithText("Delete").single { it.isShown }
        (item.parent as View).performClick()
        AppDriver.idle()
        // "Delete", the second title, is reported as index 1.
        assertEquals("if(typeof(client) != 'undefined') { client.handleMessage('actionSheetDismissed', {\"buttonIndex\":1});}", js(page))
    }

    @Test
    fun anActionSheetWithoutButtonsShowsAndClosingItTellsThePage() {
        val page = feed()
        send("showActionSheet", """{"title":"Share"}""")
        main.window.decorView.findViewsWithText("Share").single { it.isShown }
        // With no buttons given, closing through the X reports buttonIndex 0.
        main.findViewById<View>(R.id.actionview_close_button_x).performClick()
        AppDriver.idle()
        assertEquals("if(typeof(client) != 'undefined') { client.handleMessage('actionSheetDismissed', {\"buttonIndex\":0});}", js(page))
    }

    @Test
    fun showPMsgShowsAToastWhoseButtonSendsItsMessage() {
        val page = feed()
        send("showPMsg", """{"message":"Saved","action":{"title":"Undo","messageName":"retrieveCookie","data":{"name":"m-u","callbackId":"8"}}}""")
        // The text view's parent is the toast layout holding the button, whose label shows the
        // action title "Undo" upper-cased.
        val toast = main.window.decorView.findViewsWithText("Saved").single().parent as View
        val undo = toast.findViewById<TextView>(R.id.toast_button)
        assertEquals("UNDO", undo.text.toString())
        // The click sends the action's own message, a retrieveCookie with callbackId 8, so the
        // answer is callback 8.
        undo.performClick()
        AppDriver.idle()
        assertEquals("client.invokeCallback(8,{\"name\":\"m-u\",\"value\":\"\"});", js(page))
    }

    @Test
    fun pageChromeMessagesSetTheBackgroundAndTheNewStoriesButton() {
        val page = feed()
        send("setBackgroundColor", """{"red":255,"green":0,"blue":0,"alpha":1}""")
        // Red 255, green 0, blue 0 with alpha 1 give opaque red 0xFFFF0000; toInt keeps the bit
        // pattern of the Long literal.
        assertEquals(0xFFFF0000.toInt(), shadowOf(page).backgroundColor)

        send("updateNewStoriesButton", """{"visible":true,"text":"12 new stories"}""")
        val button = main.window.decorView.findViewsWithText("12 new stories").single()
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        // The tap sends newStoriesButtonTapped with empty data.
        assertEquals("if(typeof(client) != 'undefined') { client.handleMessage('newStoriesButtonTapped', {});}", js(page))
    }
}

/**
 * Collects every view under this one whose displayed text matches, through the framework's
 * out-list form of findViewsWithText.
 */
private fun View.findViewsWithText(text: String): List<View> {
    val out = ArrayList<View>()
    findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT)
    return out
}
