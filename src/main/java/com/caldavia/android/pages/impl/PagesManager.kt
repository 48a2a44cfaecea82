/*
 * Keeps one ContainerStackManager per QTab for an activity and sends page operations (destroy,
 * back press, page creation, queue work) to the stack of the active tab. One constructor builds a
 * stack for each tab in a QuoraActivity's tab bar and shows the selected one. The other builds a
 * single FEED stack rooted at a given web view fragment or URL. Both constructors call init first,
 * because every creation helper needs the stored activity. The active tab is read from the tab bar
 * on each access, and any other host always resolves to FEED.
 */
package com.caldavia.android.pages.impl

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.caldavia.android.R
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.controls.QTab
import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.fragments.qwvf.QWebViewFragment
import com.caldavia.android.managers.QPopoverMenuManager
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.pages.impl.containers.BaseContainer
import com.caldavia.android.pages.impl.pagelets.BasePagelet
import com.caldavia.android.pages.impl.sync.IPagesHandlerCallback
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import org.json.JSONObject
import java.util.Locale

class PagesManager {
    private var mQba: QBaseActivity? = null

    /**
     * Keyed by tab; put replaces any earlier manager for the same tab, so each tab has at most one
     * manager.
     */
    private val mContainerStackManagers = hashMapOf<QTab, ContainerStackManager>()

    /**
     * Stays null until initBackwardsCompat finds a menusheet stub in the activity layout.
     */
    private var popoverMenuManager: QPopoverMenuManager? = null

    /** Constructor that should be used for QuoraActivity */
    constructor(qba: QBaseActivity) {
        init(qba)

        // Create one stack per tab of the tab bar and show the selected one
        val qa = qba as? QuoraActivity
        // When the host is not a QuoraActivity, qa is null, so no stacks are created and none is
        // displayed.
        qa?.tabBar?.currentQTabs?.forEach { qTab ->
            createContainerStackManager(qTab)
        }

        // If createTabFragment returned null for the selected tab, that tab has no stack and
        // displayContainerStack logs a fatal error.
        qa?.tabBar?.selectedTabType?.let { displayContainerStack(it) }
    }

    /** Constructor with a single Feed stack, rooted at the given fragment or URL */
    constructor(qba: QBaseActivity, url: String?, qWebViewFragment: QWebViewFragment? = null) {
        init(qba)

        // A given fragment takes precedence; the URL is used only when no fragment is passed.
        qWebViewFragment?.let { createContainerStackManager(qWebViewFragment) }
                ?: createContainerStackManager(url)
    }

    fun refreshContainerStackManagers(qa: QuoraActivity) {
        // Only adds stacks for tabs that have none yet; existing stacks are kept, and tabs no
        // longer in the bar keep their entries.
        qa.tabBar?.currentQTabs?.forEach { qTab ->
            if (!mContainerStackManagers.containsKey(qTab)) {
                createContainerStackManager(qTab)
            }
        }
    }

    fun resetAllRootFragments() {
        for (qTab in mContainerStackManagers.keys) {
            // For a host that is not a QuoraActivity, fragment is null and is passed to
            // resetRootFragment as is.
            val fragment = (mQba as? QuoraActivity)?.createTabFragment(qTab)
            mContainerStackManagers[qTab]?.containerStack?.resetRootFragment(fragment)
        }
    }

    private fun init(qba: QBaseActivity) {
        this.mQba = qba

        // If the content view is missing, the hook is created but never attached.
        val qContentView = qba.findViewById<ViewGroup>(R.id.quora_content)
        val pageletWrapperHook = FrameLayout(qba)
        pageletWrapperHook.id = R.id.pagelet_wrapper_hook
        qContentView?.addView(pageletWrapperHook)
    }

    val toastContainer: View? get() {
        return activeContainer?.toastContainer
    }

    fun setHtmlHead(data: JSONObject) {
        // optString returns a string even when the key is absent, so isValidString decides whether
        // the head is forwarded.
        val head = data.optString("html")
        if (QUtil.isValidString(head)) {
            mQba?.getWebViewWarmer(data)?.setHtmlHead(head)
        }
    }

    fun destroyPage() {
        getActiveContainerStackManager()?.destroyActivePage(false)
    }

    fun destroyOverlayContainers(ct: ContainerType?) {
        getActiveContainerStackManager()?.destroyOverlayContainers(ct)
    }

    fun destroyAllNonRootContainers() {
        getActiveContainerStackManager()?.destroyAllNonRootContainers()
    }

    fun handleBackPressed(usedBackPressed: Boolean): Boolean {
        // The active page's web view controller gets the first chance; the stack manager is asked
        // only if the controller declines or is absent.
        val handledByQwvc = getActiveQwvController()?.handleBackPressed(usedBackPressed)
        // Comparing with true turns the nullable result into a strict check, so a missing
        // controller (null) falls through.
        if (true == handledByQwvc) {
            return true
        }
        return true == getActiveContainerStackManager()?.handleBackPressed()
    }

    fun displayContainerStack(csmType: QTab) {
        if (!mContainerStackManagers.containsKey(csmType)) {
            // Execution continues after the log; with an unknown tab, the loop below hides every
            // stack. With stacks FEED and X and csmType X, FEED becomes INVISIBLE and X becomes
            // VISIBLE.
            QLog.fatal(TAG, String.format(Locale.US, "Bad ContainerStackManager index: %s", csmType))
        }

        for (qTab in mContainerStackManagers.keys) {
            mContainerStackManagers[qTab]?.containerStack?.let { cs ->
                if (qTab == csmType) {
                    cs.visibility = View.VISIBLE
                } else {
                    cs.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     *  PagesQueue methods
     */
    fun pqReleaseAndRun(qTab: QTab) {
        // Queue operations target the stack of the given tab, not necessarily the active one.
        getContainerStackManager(qTab)?.mPagesQueue?.releaseAndRun()
    }

    fun pqAdd(qTab: QTab?, cb: IPagesHandlerCallback?) {
        // A null callback is ignored; a null tab yields no manager and no fatal log.
        cb?.let{
            getContainerStackManager(qTab)?.mPagesQueue?.add(it)
        }
    }

    fun createActionviewPage(jsonData: JSONObject, isAnon: Boolean,
            referer: String?, refererWebViewController: QWebViewController) {
        getActiveContainerStackManager()?.createActionviewPage(jsonData, isAnon,
                referer, refererWebViewController)
    }


    fun createMenuSheetPage() {
        getActiveContainerStackManager()?.createMenuPage()
    }

    fun getContainerStackManager(qTab: QTab?): ContainerStackManager? {
        // A null tab returns null quietly; an unknown tab logs a fatal error and then still
        // returns the lookup result, null.
        if (qTab == null) {
            return null
        }
        if (!mContainerStackManagers.containsKey(qTab)) {
            QLog.fatal(TAG, String.format(Locale.US, "getContainerStackManager(): No CSM at %s", qTab))
        }
        return mContainerStackManagers[qTab]
    }

    /*  Config ContainerStack methods  */

    val activeQTab: QTab? get() {
        if (!isQuoraActivity()) {
            // FEED matches the single stack that the URL/fragment constructor creates.
            return QTab.FEED
        }
        return (mQba as? QuoraActivity)?.tabBar?.selectedTabType
    }

    val activeContainer: BaseContainer? get() {
        return getActiveContainerStackManager()?.topContainer
    }

    val activeQbf: QBaseFragment? get() = activeContainer?.activeQbf

    val activeContainerType: ContainerType? get() = activeContainer?.containerType

    /**
     * False when there is no active container or it has no type.
     */
    val isOverlayOnTop: Boolean get() = activeContainerType?.isOverlayContainer ?: false

    private fun getActiveQwvController(): QWebViewController? = activeQbf?.webViewController

    private fun createContainerStackManager(qTab: QTab) {
        (mQba as? QuoraActivity)?.createTabFragment(qTab)?.let { fragment ->
            createContainerStackManager(qTab, fragment)
        }
    }

    private fun createContainerStackManager(url: String?) {
        val qTab = QTab.FEED
        // Builds a CT_ROOT web view fragment for FEED; a null url is passed through unchanged.
        mQba?.let {
            createContainerStackManager(
                    qTab,
                    QWebViewFragment.newInstance(
                            it,
                            qTab,
                            ContainerType.CT_ROOT,
                            null,
                            url)
                            .qBaseFragment)
        }
    }

    private fun createContainerStackManager(qWebViewFragment: QWebViewFragment) {
        val qTab = QTab.FEED
        createContainerStackManager(qTab, qWebViewFragment.qBaseFragment)
    }

    private fun createContainerStackManager(qTab: QTab, qbf: QBaseFragment) {
        mQba?.let {
            val csm = ContainerStackManager(it, qTab)
            // The manager is stored before its root page is created, so lookups for this tab
            // already find it during createRootPage. Nothing is created if init has not set mQba.
            mContainerStackManagers.put(qTab, csm)

            csm.createRootPage(qbf)
        }
    }

    fun syncContainerStateWithPagelet(bp: BasePagelet, reset: Boolean): Boolean {
        val c: BaseContainer? = bp.container
        // Only overlay containers reapply state from the pagelet and return true; a missing
        // container or a non-overlay type returns false.
        c?.containerType?.let { containerType ->
            if (containerType.isOverlayContainer) {
                c.reapplyContainerStateFromPagelet(bp, reset)
                return true
            }
        }
        return false
    }


    private fun getActiveContainerStackManager(): ContainerStackManager? {
        return getContainerStackManager(activeQTab)
    }

    fun getPopoverMenuManager(): QPopoverMenuManager? {
        return popoverMenuManager
    }

    private fun isQuoraActivity(): Boolean = mQba is QuoraActivity

    /* Backwards compat fixup */
    fun initBackwardsCompat() {
      val activity = mQba ?: return

      // Checking the existing manager first means at most one popover menu manager is created,
      // however often this is called.
      if (null == popoverMenuManager && null != activity.findViewById<View>(R.id.pages_menusheet_stub)) {
        // A menusheet stub is available, so create the popover menu manager.
        popoverMenuManager = QPopoverMenuManager(activity)
      }
    }

    /** Accessors and functional */
    fun getActiveQbf(qTab: QTab): QBaseFragment? {
        // Returns the top container's active fragment for the tab, or null if any link in the
        // chain is missing.
        getContainerStackManager(qTab)?.topContainer?.activeQbf?.let { activeQbf ->
            return activeQbf
        }
        return null
    }

    /**
     * Returns this same instance.
     */
    val `internal`: PagesManager get() = this

    fun replaceUrl(url: String?) {
        // Don't replace the URL of a root tab page (switcher tab pages excepted)
        activeQbf?.let { qbf ->
            qbf.webViewController?.let { w ->
                if (w.isRootPage && !w.isSwitcherTabPage && mQba is QuoraActivity) {
                    QLog.e(TAG, "Reload called on a root page")
                    return
                }
            }

            qbf.webViewController?.replaceUrl(url)
        }
    }

    companion object {
        /**
         * Log tag derived from the class, shared by all fatal and error logs here.
         */
        private val TAG = QUtil.makeTagName(PagesManager::class.java)
    }
}
