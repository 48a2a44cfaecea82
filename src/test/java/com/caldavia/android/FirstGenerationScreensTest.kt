/*
 * Builds each first-generation screen under Robolectric from an explicit intent that carries the
 * extras its code reads. Each test then checks the pages the screen's web views load, the views it
 * shows, and what the stub site server records. The server comes from a class rule, so every test
 * in the class shares it. Most tests follow one path: build the activity, make a gesture or send a
 * simulated page message, then assert on a recorded server action, a started activity or the
 * JavaScript a page was last given.
 */
package com.caldavia.android

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.google.android.material.tabs.TabLayout
import com.caldavia.android.view.QEditText
import com.caldavia.stubserver.SiteServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The first generation's screens, started by explicit intent with the extras their code reads. */
@RunWith(RobolectricTestRunner::class)
class FirstGenerationScreensTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
    }

    /**
     * The application context builds the intents and gives access to Robolectric's record of the
     * activities started from it.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theAddQuestionScreenShowsItsPageAndPostsTheTypedQuestion() {
        // "sourceUrl" is a site path rather than a full URL, and it comes back unchanged as the
        // posted "source_path".
        val intent = Intent(app, AddQuestionActivity::class.java).putExtra("sourceUrl", "/What-is-a-caldera")
        val screen = Robolectric.buildActivity(AddQuestionActivity::class.java, intent).setup().get()
        // Exactly one web view is expected, and it loads the existing-questions endpoint, not the
        // source page.
        assertEquals(listOf("https://www.caldavia.com/api/mobile_app_add_question_existing_questions"),
            AppDriver.webViews(screen.window.decorView).map { shadowOf(it).lastLoadedUrl })
        val bar = screen.findViewById<QEditText>(R.id.add_question_bar)
        assertEquals(View.VISIBLE, bar.visibility)
        // In portrait the inline anonymity button stays hidden beside the bar's toggle; a tap on it flips anonymity.
        screen.findViewById<View>(R.id.inline_anon_button).also { assertEquals(View.GONE, it.visibility) }.performClick()
        // The text is typed without a question mark, but the posted text below ends with one.
        bar.setText("How do calderas form")
        // The keyboard's DONE action alone submits the bar, with no button press.
        bar.onEditorAction(EditorInfo.IME_ACTION_DONE)
        val sent = AppDriver.await { site.server().actions("add_question_with_bar").firstOrNull() }!!.data
        // The trailing "?" has been added, the path passes through untouched, and is_anonymous is
        // true because the hidden button's click above flipped it.
        assertEquals(listOf("How do calderas form?", "/What-is-a-caldera", true),
            listOf(sent.get("question_text").asString, sent.get("source_path").asString, sent.get("is_anonymous").asBoolean))
        // The server's answer opens the new question in place of this screen.
        val question = AppDriver.await { shadowOf(app).nextStartedActivity }!!
        // The new question opens in a ContentActivity whose "url" extra holds the question's page,
        // here the path How-do-calderas-form for the typed text.
        assertEquals(listOf(ContentActivity::class.java.name, "https://www.caldavia.com/How-do-calderas-form"),
            listOf(question.component!!.className, question.getStringExtra("url")))
        // The add screen finishes itself once the question screen is started.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aQuestionTurnedBackWithoutContinueTextCantBeSubmittedAgain() {
        val intent = Intent(app, AddQuestionActivity::class.java).putExtra("sourceUrl", "/What-is-a-caldera")
        val screen = Robolectric.buildActivity(AddQuestionActivity::class.java, intent).setup().get()
        val bar = screen.findViewById<QEditText>(R.id.add_question_bar)
        // The text is a full question followed by an unfinished fragment with no closing mark,
        // which the server sends back instead of accepting.
        bar.setText("Why do calderas form? How")
        // The count is taken before posting, because the shared server may already hold posts of
        // this action from other tests.
        val sent = site.server().actions("add_question_with_bar").size
        bar.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // isShown also checks the ancestors, so this waits until the resistance view is actually
        // on screen.
        AppDriver.await { screen.findViewById<View>(R.id.add_question_resistance).takeIf { it.isShown } }!!
        assertFalse(screen.findViewById<View>(R.id.action_add_question).isEnabled)
        // A second DONE from the keyboard must be ignored as well, not only the disabled button.
        bar.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Any request the second submit might have started gets time to reach the server before
        // the count, so exactly one new post is proved.
        AppDriver.awaitNoRequests()
        assertEquals(sent + 1, site.server().actions("add_question_with_bar").size)
    }

    @Test
    @Suppress("DEPRECATION") // the client overrides shouldOverrideUrlLoading's String form
    fun aLinkToAnotherSiteOnAnOldScreenOpensOutsideTheAppWhileASiteLinkLoadsInItsPage() {
        // A browser activity with an https VIEW filter is registered so that the outgoing intent
        // has an activity to resolve to.
        val browser = ComponentName("com.android.chrome", "com.android.chrome.Browser")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        }
        val about = "https://www.caldavia.com/about"
        val screen = Robolectric.buildActivity(ContentActivity::class.java, Intent(app, ContentActivity::class.java).putExtra("url", about)).setup().get()
        val page = AppDriver.page(screen, about)
        val out = "https://example.org/page"
        // true means the web view does not load the off-site link itself, and the client starts an
        // activity for it instead.
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, out))
        val opened = shadowOf(app).nextStartedActivity
        // The VIEW intent carries the link and is pinned to the registered browser's package.
        assertEquals(listOf(Intent.ACTION_VIEW, out, "com.android.chrome"), listOf(opened.action, opened.dataString, opened.`package`))
        // false lets the web view load a link to the site in its own page.
        assertFalse(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "https://www.caldavia.com/What-is-a-caldera"))
    }

    @Test
    fun theConfirmationScreenOfAnAddedQuestionWithoutAUrlStartsWithItsPage() {
        // AddQuestionActivity opens it so when the server's answer gives html and no url.
        val intent = Intent(app, ContentActivity::class.java).putExtra("html", "<p>Question added</p>")
        val screen = Robolectric.buildActivity(ContentActivity::class.java, intent).setup().get()
        // With only "html" and no "url" extra, the screen must still stay open.
        assertFalse(screen.isFinishing)
        // Exactly one web view exists, and it is shown.
        assertEquals(listOf(true), AppDriver.webViews(screen.window.decorView).map { it.isShown })
    }

    @Test
    fun theEditorScreenFetchesItsContentAndShowsTheEditor() {
        // The "json" extra holds the editor's whole state: its type, the server call that fetches
        // its first content, that call's parameters and the title.
        val state = """{"editor_type":"answer","init_server_call":"get_answer_draft","request_params":{"qid":42},"title":"Your answer"}"""
        val intent = Intent(app, EditorActivity::class.java).putExtra("json", state)
        val screen = Robolectric.buildActivity(EditorActivity::class.java, intent).setup().get()
        assertEquals("Your answer", screen.findViewById<TextView>(R.id.title).text.toString())
        // The editor is a local asset page, not a site page.
        assertEquals(listOf("file:///android_asset/rich_text_editor.html"),
            AppDriver.webViews(screen.window.decorView).map { shadowOf(it).lastLoadedUrl })
        val sent = AppDriver.await { site.server().actions("get_answer_draft").firstOrNull() }!!.data
        // request_params are sent as the call's data, so qid 42 arrives as a number.
        assertEquals(42, sent.get("qid").asInt)
    }

    @Test
    fun theSearchScreenShowsTheSuggestionsPageAndHandsItTheQuery() {
        val screen = Robolectric.buildActivity(SearchSuggestionsActivity::class.java, Intent(app, SearchSuggestionsActivity::class.java)).setup().get()
        val page = AppDriver.page(screen, "https://www.caldavia.com/search/suggestions")
        // The page announces it is ready before any query is typed.
        AppDriver.send(screen, "https://www.caldavia.com/search/suggestions", """{"messageName":"PageReady","data":{"windowId":"w1"}}""")
        // submit is false, so this is only a text change and the query is not submitted.
        screen.findViewById<SearchView>(R.id.search_bar_expanded).setQuery("calderas", false)
        // The last script doubles as the failure message, so a mismatch shows what was actually
        // sent. The query must reach the page as a searchQueryChanged event with a JSON payload.
        assertTrue(shadowOf(page).lastEvaluatedJavascript,
            shadowOf(page).lastEvaluatedJavascript.contains("'searchQueryChanged', {\"query\":\"calderas\"}"))
    }

    @Test
    fun aModalScreenShowsItsPageAboveItsFooterWhoseCloseButtonClosesIt() {
        // "root" names the screen the modal sits over, and it decides where closing goes.
        val intent = Intent(app, ModalContentActivity::class.java).putExtra("url", "https://www.caldavia.com/about")
            .putExtra("root", "ActionBarContentActivity")
        val screen = Robolectric.buildActivity(ModalContentActivity::class.java, intent).setup().get()
        AppDriver.page(screen, "https://www.caldavia.com/about")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.modal_fragment_footer).visibility)
        screen.findViewById<View>(R.id.modal_fragment_footer_button).performClick()
        // Over ActionBarContentActivity, the footer button simply finishes the modal.
        assertTrue(screen.isFinishing)
        // Over the main screen, closing goes up to its parent, the main screen.
        val overMain = Robolectric.buildActivity(ModalContentActivity::class.java, Intent(intent).putExtra("root", "QuoraActivity")).setup().get()
        overMain.findViewById<View>(R.id.modal_fragment_footer_button).performClick()
        assertTrue(overMain.isFinishing)
    }

    @Test
    fun theMainScreenShowsItsTabsAndEachTabsPage() {
        val screen = Robolectric.buildActivity(QuoraActivity::class.java, Intent(app, QuoraActivity::class.java)).setup().get()
        // The lambda runs again on each call and keeps only visible web views, so the pages of
        // hidden tabs are not counted.
        val shownPages = { AppDriver.webViews(screen.window.decorView).filter { it.isShown }.map { shadowOf(it).lastLoadedUrl } }
        val tabs = screen.findViewById<TabLayout>(R.id.bottom_tabs)
        val lookup = screen.findViewById<View>(R.id.lookup_input_box)
        // The main screen has four bottom tabs, and the lookup box shows on the first one.
        assertEquals(listOf(4, View.VISIBLE), listOf(tabs.tabCount, lookup.visibility))
        assertEquals(listOf("https://www.caldavia.com/"), shownPages())
        // Index 2 is the third tab, whose page is the notifications URL.
        tabs.getTabAt(2)!!.select()
        // Idling lets the work posted by the tab switch run before the check.
        AppDriver.idle()
        assertEquals(listOf("https://www.caldavia.com/notifications"), shownPages())
        // The lookup box is hidden away from the first tab.
        assertEquals(View.GONE, lookup.visibility)
    }
}
