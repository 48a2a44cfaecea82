package com.caldavia.android.components.activities

import android.content.Intent
import android.os.Bundle
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import com.caldavia.android.R
import com.caldavia.android.controls.QTab
import com.caldavia.android.controls.login.LoginManager
import com.caldavia.android.databinding.ActivityContentBinding
import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.fragments.qwvf.QWebViewFragment
import com.caldavia.android.model.QHost
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.pages.impl.PagesManager
import com.caldavia.android.pages.impl.containers.RootContainer
import com.caldavia.android.util.EdgeToEdgeUtil
import com.caldavia.android.util.KeyboardUtil
import com.caldavia.android.util.QUtil
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Base class for all activities that host a Quora fragment. Contents of QHomeActivity are not
 * usually covered by this class since it is the root container of the app. ContentActivity is
 * mostly used when a container id is required.
 *
 * ContentActivity instances are used to display content that was retrieved from a Quora server.
 */
abstract class ContentActivity : QBaseActivity() {
    // Data binding to access views in the layout
    lateinit var activityContentBinding: ActivityContentBinding

    /**
     * Intent of the parent activity (or the login activity when logged out), used when
     * navigating up.
     */
    private var upIntent: Intent? = null

    private var shouldUpRecreateTask = false

    /**
     * Keeps track of whether or not this activity is running in anonymous mode where it should
     * display a split header on top.
     */
    var isInAnonMode = false
        protected set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activityContentBinding = ActivityContentBinding.inflate(getLayoutInflater())

        setContentView(activityContentBinding.getRoot())

        // This is an open call made from onCreate, so a subclass override runs before the
        // subclass's own onCreate body. It must not depend on state that body sets up.
        if (shouldApplyNonTopWindowInsetsPadding()) {
            EdgeToEdgeUtil.applyNonTopWindowInsetsPadding(activityContentBinding.getRoot(), this)
        }

        // Create instance of pages manager
        val pagesManager = PagesManager(this, null, fragment)
        this.pagesManager = pagesManager

        val qwvc = webViewController
        // This is a nullable cast. A non-null container that is not a RootContainer throws
        // ClassCastException.
        val rootContainer = pagesManager.internal.activeContainer as RootContainer?

        qwvc?.setContainerInfo(QTab.FEED, ContainerType.CT_ROOT, rootContainer)
        // Reading html removes the cached copy, so only this first read gets it.
        qwvc?.setUrl(url, html)
        qwvc?.referer = referer
        // The activity loads its page to show it, so the request is no prefetch.
        qwvc?.setWillShowSoon(true)
        qwvc?.startLoading()

        val intent = getIntent()
        val fromFreeTrial = intent.hasExtra("firstClickFree")
        this.isInAnonMode = intent.getBooleanExtra("isAnon", false)
        val hasExtra = intent.hasExtra("fromDeepLink")
        val upIntent: Intent?
        if (LoginManager.isProbablyLoggedIn()) {
            upIntent = NavUtils.getParentActivityIntent(this)
            this.upIntent = upIntent
        } else {
            upIntent = QUtil.getLoginActivityIntent(this)
            this.upIntent = upIntent
        }

        // getParentActivityIntent gives null when no parent is declared. Up navigation then skips
        // the task rebuild.
        if (upIntent != null) {
            if (hasExtra) {
                // A deep link or a free-trial entry always rebuilds the parent task, because this
                // activity may be the only one in the task.
                shouldUpRecreateTask = true
            } else if (fromFreeTrial) {
                shouldUpRecreateTask = true
            } else if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                shouldUpRecreateTask = true
            }
            // The parent receives the referer of this page, read after it was set on the
            // controller.
            upIntent.putExtra("referer", qwvc?.referer)
        }

        // Forward external view intents straight to an ActionBarContentActivity.
        val entryViewAction = "com.caldavia.android.VIEW_EXTERNAL_INTENT"
        // The external URL opens in a new ActionBarContentActivity. This activity is not finished
        // and keeps loading its own URL.
        if (entryViewAction == intent.getAction()) {
            val entryViewIntent = Intent(this, ActionBarContentActivity::class.java)
            entryViewIntent.putExtra("url", intent.getStringExtra(NEXT_URL_EXTRA))
            startActivity(entryViewIntent)
        }
    }

    protected val html: String?
        get() {
            // The cached HTML is one-shot: it is removed as soon as it is read, so a recreated
            // activity loads from the URL.
            if (getIntent().getBooleanExtra("hasCachedHtml", false)) {
                val html = QKeyValueStore.getString("cachedHtml")
                QKeyValueStore.remove("cachedHtml")
                return html
            }

            return null
        }

    protected val referer: String?
        get() = getIntent().getStringExtra("referer")


    override fun onResumeFragments() {
        super.onResumeFragments()

        val qbf = fragment
        qbf?.onPageShow()
    }

    override fun onPause() {
        val qbf = fragment

        // The page is hidden before super.onPause, which mirrors onPageShow after the fragments
        // resume.
        qbf?.onPageHide()
        super.onPause()
    }

    /**
     * A fragment in R.id.content that is not a QWebViewFragment makes this cast throw.
     */
    protected val fragment: QWebViewFragment?
        get() = getSupportFragmentManager().findFragmentById(R.id.content) as QWebViewFragment?

    protected val webViewController: QWebViewController?
        get() {
            val qbf = fragment
            if (qbf != null) {
                return qbf.webViewController
            }
            return null
        }

    override fun homeMenuItemClicked() {
        KeyboardUtil.hideKeyboard(this)

        if (upIntent != null) {
            // The parent stack is started first. Back handling and finishing this activity still
            // follow.
            if (shouldUpRecreateTask) {
                TaskStackBuilder
                    .create(this)
                    .addNextIntentWithParentStack(upIntent!!)
                    .startActivities()
            }
        }

        val qwvc = this.webViewController
        // When the web view consumes the back, for example by going back in its history, the
        // activity stays open.
        if (qwvc != null && qwvc.handleBackPressed(false)) {
            return
        }

        finish()
    }

    override fun dismiss() {
        homeMenuItemClicked()
    }

    /**
     * Handles a back press. The default implementation also dismisses the soft
     * keyboard if present.
     *
     * @param usedBackButton true if the back button was clicked, false if it was
     * the hardware back key.
     * @return true if the back press was consumed
     */
    override fun handleBackPressed(usedBackButton: Boolean): Boolean {
        if (super.handleBackPressed(usedBackButton)) {
            return true // event was consumed by super
        }

        // If the focused webview can handle back press, then handle it.
        val qwvc = this.webViewController
        if (qwvc != null && qwvc.handleBackPressed(false)) {
            return true
        }

        // This returns false even though homeMenuItemClicked may already have finished the
        // activity. Subclasses decide what to do next.
        homeMenuItemClicked()
        return false
    }

    /**
     * The getter always returns the fragment currently in R.id.content.
     */
    override var currentlyVisibleFragment: QBaseFragment? = null
        get() = fragment

    /**
     * Returns the URL to load: a search URL for search intents, otherwise the "url" extra.
     */
    override val url: String get() {
        var url = ""

        val intent = getIntent()
        // A search is either ACTION_SEARCH or any intent that carries a "query" extra.
        val isSearch = Intent.ACTION_SEARCH == intent.getAction() || intent.hasExtra("query")

        if (isSearch) {
            var query = ""
            try {
                // The query is form-encoded, so "a b" becomes "a+b". If encoding fails, the query
                // stays empty and "/search?q=" is loaded.
                query = URLEncoder.encode(intent.getStringExtra("query"), "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            url =
                QHost
                    .baseURLWithPath("/search")
                    .toString() + "?q=" + query
        } else {
            val payloadURL = intent.getStringExtra("url")
            if (payloadURL != null) {
                url = payloadURL
            }
        }

        // This returns "" rather than null when there is no "url" extra.
        return url
    }

    override val toastContainerStubId: Int
        get() = R.id.actionview_toast_stub

    override val toastContainerViewId: Int
        get() = R.id.actionview_toast_container

    abstract override fun updateActionBar()

    open fun shouldApplyNonTopWindowInsetsPadding(): Boolean {
        return false
    }

    companion object {
        /**
         * Key that can be placed in an Intent to easily retrieve the value of the next url in a
         * navigation sequence.
         */
        const val NEXT_URL_EXTRA: String = "next_url"

        /** Key to use when registering interest in "Right button" native callbacks. */
        const val RIGHT_BUTTON_JS_MESSAGE: String = "rightTextButtonPressed"

        /** Key to use when registering interst in "Right button Icon" native callbacks. */
        const val RIGHT_BUTTON_ICON_JS_MESSAGE: String = "rightIconButtonPressed"
    }
}
