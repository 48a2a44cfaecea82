/*
 * Hosts the main screen: a bottom tab bar, a nav bar, a side bar and, for each tab, a stack of
 * web-view fragments held by PStacksWrapper and PagesManager. onCreate builds these in a fixed
 * order (tab bar, first web view, layout, pages manager, stacks wrapper, nav bar, side bar) and
 * then routes the launching intent. onNewIntent routes later intents the same way through
 * handleIntentAction. Back, tab, intent and login events change which fragment is shown, and every
 * change goes through the currentlyVisibleFragment setter so page show and hide calls stay paired.
 * pendingTaskList holds runnables that onResume runs on the UI thread and then clears.
 */
package com.caldavia.android.components.activities

import android.content.ComponentCallbacks2
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import com.caldavia.android.FCMIntentService
import com.caldavia.android.Quora
import com.caldavia.android.R
import com.caldavia.android.controls.NavStackManager
import com.caldavia.android.controls.QNavBar
import com.caldavia.android.controls.QSideBar
import com.caldavia.android.controls.QSideBarInterface
import com.caldavia.android.controls.QTab
import com.caldavia.android.controls.QTabBar
import com.caldavia.android.controls.login.LoginManager
import com.caldavia.android.databinding.ActivityQuoraBinding
import com.caldavia.android.experiments.QLocalSettings
import com.caldavia.android.experiments.QSettings
import com.caldavia.android.experiments.ValueChangeCallback
import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.fragments.QTransactionHelper
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.fragments.qwvf.runWhenMessageIsRegistered
import com.caldavia.android.fragments.switcherfragment.SwitcherFragment
import com.caldavia.android.logging.ApiLogs
import com.caldavia.android.logging.QColdStartLogging
import com.caldavia.android.logging.QDropOffLogger
import com.caldavia.android.logging.ReadingTimeTracker
import com.caldavia.android.managers.QPopoverMenuManagerUtil
import com.caldavia.android.messages.IMessageHandlerCallback
import com.caldavia.android.messages.MessageDict
import com.caldavia.android.messages.QMessageBroadcaster
import com.caldavia.android.messages.QUpdateAppMessageHandler
import com.caldavia.android.model.ContainerUIState
import com.caldavia.android.model.QEvents
import com.caldavia.android.model.QHost
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.model.QShareContent
import com.caldavia.android.model.deeplink.DeepLinkHandler
import com.caldavia.android.networking.QHeartbeatWorker
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.pages.impl.PagesManager
import com.caldavia.android.pages.impl.containers.RootContainer
import com.caldavia.android.pages.impl.stackswrappers.PStacksWrapper
import com.caldavia.android.silos.SiloUtils
import com.caldavia.android.util.AdvertisingIDTask
import com.caldavia.android.util.AnimationProvider
import com.caldavia.android.util.EdgeToEdgeUtil
import com.caldavia.android.util.MemoryUtil
import com.caldavia.android.util.MetricsUtil
import com.caldavia.android.util.NotificationsUtils
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil
import com.caldavia.android.util.RequestReviewFlow
import com.caldavia.android.util.StatusBarUtil
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class QuoraActivity : QBaseActivity() {
    /**
     * Runnables waiting for the activity to resume. It is created empty in onCreate, and onResume
     * posts each one to the UI thread and then clears the list.
     */
    internal var pendingTaskList: MutableList<Runnable>? = null

    /**
     * Tracks per-tab nav stacks. The toast getters ask it whether the current tab is stacked, and
     * popFragmentStack and clearFragmentStackPostProcess drop a tab's stack once that tab is back
     * at its bottom fragment.
     */
    internal var mNavStackManager: NavStackManager? = null
    /**
     * Referrer cached for the current intent. getQuoraReferrer fills it lazily, and onNewIntent
     * resets it to null so the next intent gets its own value.
     */
    private var mReferrer: String? = null
    /**
     * Action of the intent that started or last reached the activity. It is kept here because
     * clearIntent nulls intent.action, while onResume, back handling and createTabFragment still
     * need it.
     */
    private var action: String? = null
    /**
     * Tab that was selected before the current switch. onTabSelected uses it as the origin of
     * performance logging and then overwrites it with the new tab.
     */
    private var mSelectedTab: QTab? = null
    private var mCurrentlyVisibleFragment: QBaseFragment? = null
    /**
     * True when onCreate receives saved state, that is, when the activity is being recreated. In
     * that case checkLanguage and the external-intent branch ignore intent extras,
     * createTabFragment drops the feed URL extra, and onResume keeps cached share files.
     */
    private var cleanStart = false
    /**
     * True from the point in onResume just before queued tasks run until the start of onPause.
     */
    var isActive = false
        private set
    private var tabContainer: View? = null
    private var navBarPadding: View? = null

    private lateinit var activityQuoraBinding: ActivityQuoraBinding

    var stacksWrapper: PStacksWrapper? = null
        private set

    var tabBar: QTabBar? = null
        private set

    var navBar: QNavBar? = null
        private set

    var sideBar: QSideBarInterface? = null
        private set

    /**
     * Selected tab of the tab bar, or null before createTabBar has run.
     */
    val currentTabType: QTab?
        get() = if (tabBar == null) {
            null
        } else {
            tabBar!!.selectedTabType
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Paired with recordActivityCreationEnd at the end of onCreate, so the recorded span
        // covers all of the setup below.
        QColdStartLogging.recordActivityCreationStart(this)

        val windowRootView = window.decorView
        val configuration = resources.configuration
        // Copies the configuration's layout direction onto the decor view, so right-to-left
        // locales lay out the whole window in the mirrored direction.
        windowRootView.layoutDirection = configuration.layoutDirection

        pendingTaskList = ArrayList()

        if (savedInstanceState != null) {
            // Saved state means recreation, and the flag then stops intent extras from being
            // applied a second time.
            cleanStart = true
        }
        // Runs before the tab bar and first web view exist, so a language and subdomain carried by
        // the intent are stored before startFirstWebView builds its URL from QHost.
        checkLanguage()
        val intent = intent

        // The tab bar must exist first: startFirstWebView reads currentTabType and returns without
        // loading anything when no tab is selected.
        createTabBar()
        startFirstWebView(intent)

        activityQuoraBinding = ActivityQuoraBinding.inflate(layoutInflater)
        val tabContainerId = activityQuoraBinding.root.findViewById<View>(R.id.tab_container)
        // Window inset padding goes on the tab container before the root view is attached.
        EdgeToEdgeUtil.applyNonTopWindowInsetsPadding(tabContainerId, this)
        setContentView(activityQuoraBinding.root)

        action = intent.action

        tabBar?.setupTabs()
        setupTabBarTabsListener(tabBar)
        // When this setting changes and the local USE_FIX_FOR_LOGIN flag is on, the app restarts
        // at LauncherActivity in a new, cleared task, so the whole UI is rebuilt under the new
        // setting.
        QSettings.DISABLE_FIX_FOR_LOGIN.listenForValueChange(object : ValueChangeCallback {
            override fun settingChanged(isFromAppFirstLoad: Boolean) {
                if (QLocalSettings.USE_FIX_FOR_LOGIN.isEnabled) {
                    val relaunchIntent = Intent()
                    relaunchIntent.setClass(this@QuoraActivity, LauncherActivity::class.java)
                    relaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    Quora.appContextStartActivity(relaunchIntent)
                }
            }
        })
        pagesManager = PagesManager(this)
        // Reads pagesManager, so it has to come after the assignment above.
        setTabFragmentsVisibility(tabBar)
        QHeartbeatWorker.scheduleHeartbeat(Quora.context)

        stacksWrapper = PStacksWrapper(this)

        // createNavBar inflates a stub from activityQuoraBinding, so it has to follow the inflate
        // and setContentView above.
        createNavBar()
        createSideBar()

        val markNotifIntent = getIntent()
        NotificationsUtils.markNotifications(markNotifIntent, this)

        mNavStackManager = NavStackManager(this)

        // The launch intent is routed only on a fresh start. A recreated activity restores its
        // fragments instead, and clearIntent below has already stripped the action and extras.
        if (savedInstanceState == null) {
            val handleIntent = getIntent()
            handleIntentAction(handleIntent)
        }

        RequestReviewFlow.setup(this)
        // Both callbacks are removed in onDestroy. The login listeners are registered only while
        // useFixForLogin is true, and onDestroy checks the same flag before removing them.
        QMessageBroadcaster.register(MessageDict.UPDATE_BADGE_PROPERTIES, tabBadgeUpdateCallback)
        QMessageBroadcaster.register(MessageDict.UPDATE_THEME, updateThemeCallback)
        if (LoginManager.useFixForLogin()) {
            QEvents.registerListener(QEvents.Event.USER_LOGGED_IN, userLoggedInListener)
            QEvents.registerListener(QEvents.Event.USER_LOGGED_OUT, userLoggedOutListener)
        }

        // Get the device's Advertising ID
        AdvertisingIDTask(this).execute()
        // Removes next_url, language and the action, so the same launch data is not handled again;
        // the action itself survives in the field action.
        clearIntent()
        QThemeUtil.setCookies()

        // Draw behind the status bar
        if (shouldUseTransparentStatus()) {
            StatusBarUtil.drawBehindStatusBar(this)
        }
        // Until this is set, preLoadTabFragments does nothing.
        preloadTabsManager = QPreloadTabsManager()

        if (LoginManager.useFixForLogin()) {
            updateUIForCurrentLoginState()
        }
        // Used by popFragmentStack to fade the tabs back in and by the stack-clearing code to show
        // them again.
        tabContainer = findViewById(R.id.tab_container)
        LoginManager.checkPendingSaveCredentials(this)

        QColdStartLogging.recordActivityCreationEnd(this)
    }

    override fun shouldUseTransparentStatus(): Boolean {
        return true
    }

    var preloadTabsManager: QPreloadTabsManager? = null
        private set

    /**
     * Starts loading the first tab's page before the layout is inflated. A deep-link URL replaces
     * the tab URL and takes the intent's referrer. Otherwise, on the feed tab, the feed URL loaded
     * earlier becomes the referrer only when it differs from the new one. Example: the first
     * launch finds loadedFeedURL null, so referrer is null; a later instance with a different feed
     * URL sends the older URL. Account choice is allowed for deep links, and otherwise only when
     * no other page is about to open.
     */
    private fun startFirstWebView(intent: Intent) {
        val initTab = currentTabType ?: return
        var url = QHost.baseURLWithPath(initTab.path)
        val action = intent.action
        val willNotOpenOtherPage = !DeepLinkHandler.willOpenOtherPageSoon(action)
        var allowChoosingAccount = true

        var referrer: String?
        val deepLinkUrl = DeepLinkHandler.getDeepLinkUrl(intent)
        if (deepLinkUrl != null) {
            referrer = getQuoraReferrer()
            url = deepLinkUrl
        } else {
            if (initTab == QTab.FEED) {
                if (loadedFeedURL != null && loadedFeedURL != url) {
                    referrer = loadedFeedURL
                } else {
                    referrer = null
                }
                // loadedFeedURL lives in the companion object, so it outlasts this activity
                // instance.
                loadedFeedURL = url
            } else {
                referrer = null
            }
            allowChoosingAccount = willNotOpenOtherPage
        }

        webViewControllerFactory.startLoadingFirstWebview(
            url,
            allowChoosingAccount,
            referrer,
            object : QWebViewController.OnReadyListener {
                // When the web view is ready, this starts the first pagelet of the first tab's
                // root container, but only if that fragment exists and still needs a start; any
                // missing link in the chain means nothing happens.
                override fun onReady() {
                    val pagesManager = pagesManager
                    val csm = pagesManager?.getContainerStackManager(initTab)
                    val rootContainer = csm?.rootContainer
                    val pagelet = rootContainer?.getPagelet(0)
                    val qbf = pagelet?.qbf
                    if (qbf != null && qbf.needsLoadingStart()) {
                        qbf.startLoading()
                    }
                }
            })
    }

    private fun createTabBar() {
        tabBar = QTabBar(this@QuoraActivity)
        mSelectedTab = tabBar!!.selectedTabType
    }

    /**
     * Logged out: the nav bar is hidden and its visibility locked, the padding keeps the status
     * bar space (INVISIBLE), and the tabs and swiping are turned off. Logged in: the padding is
     * removed, the nav bar is unlocked, and updateNavBar decides its state.
     */
    fun updateUIForCurrentLoginState() {
        if (!LoginManager.isProbablyLoggedIn()) {
            navBar?.visibility = View.GONE
            navBar?.allowSetVisibility = false
            navBarPadding?.visibility = View.INVISIBLE
            tabBar?.hide()
            sideBar?.setSwipingEnabled(false)
            if (currentlyVisibleFragment != null) {
                currentlyVisibleFragment?.setSwipeAllowed(false)
            }
        } else {
            navBarPadding?.visibility = View.GONE
            navBar?.allowSetVisibility = true
            updateNavBar()
            tabBar?.show()
            sideBar?.setSwipingEnabled(true)
            currentlyVisibleFragment?.setSwipeAllowed(true)
        }
    }

    /**
     * Resets the side bar and every root fragment, then forces the feed tab and re-applies show
     * and hide, so only the feed's fragment is visible.
     */
    private fun resetAllPagesAfterLoggedOut() {
        if (sideBar != null) {
            sideBar!!.reset()
        }
        val pagesManager = pagesManager
        pagesManager?.resetAllRootFragments()
        tabBar?.setSelection(QTab.FEED)
        mSelectedTab = tabBar?.selectedTabType
        setTabFragmentsVisibility(tabBar)
    }

    /**
     * Reloads the selected tab's root page. It uses the root fragment's own controller when there
     * is one, and otherwise the cached controller for the tab's base URL. Nothing happens when no
     * tab is selected.
     */
    fun reloadFeedPageAfterLoginStateChanged() {
        tabBar?.selectedTabType?.let { selectedTab ->
            val pagesManager = pagesManager
            val containerStackManager = pagesManager?.getContainerStackManager(selectedTab)
            val rootContainer = containerStackManager?.rootContainer
            val pagelet = rootContainer?.getPagelet(0)
            val qbf = pagelet?.qbf

            if (qbf?.webViewController != null) {
                qbf.webViewController?.reload()
            } else {
                webViewControllerFactory
                    .getCachedWebViewController(QHost.baseURLWithPath(selectedTab.path))
                    ?.reload()
            }
        }
    }

    // We should rely on this as opposed to QuoraActivity.getReferrer(); this ensures
    // that we are storing the initial referrer
    private fun getQuoraReferrer(): String? {
        // Worked out once per intent. The notification action gives the push referrer constant, a
        // "referer" extra is used as is, and a nav-stack deep link uses the activity's referrer.
        if (mReferrer == null) {
            intent?.let { intent ->
                if (ACTION_NOTIFICATION == intent.action) {
                    mReferrer = PUSH_NOTIF_REFERRER
                } else if (intent.hasExtra("referer")) {
                    mReferrer = intent.getStringExtra("referer")
                } else if (ACTION_DEEP_LINK_NAV_STACK == intent.action) {
                    referrer?.let { referrer ->
                        mReferrer = referrer.toString()
                    }
                }
            }
            // Caching an empty string marks the lookup as done, so the value is not worked out
            // again until onNewIntent resets it. The method never returns null.
            if (mReferrer == null) {
                mReferrer = ""
            }
        }
        return mReferrer
    }

    fun createSideBar() {
        sideBar = QSideBar.createSideBar(this)
    }

    /**
     * Rebuilds the tabs, then the container stack managers, then re-applies show and hide. In this
     * order setTabFragmentsVisibility sees the refreshed tab set.
     */
    fun refreshTabBar() {
        tabBar?.refreshTabs()
        val pagesManager = pagesManager
        pagesManager?.refreshContainerStackManagers(this)
        setTabFragmentsVisibility(tabBar)
    }

    private fun createNavBar() {
        // The nav bar sits in a ViewStub. If inflation yields null, every later nav bar call in
        // this class is skipped by the safe calls.
        navBar = QNavBar.inflateViewStubWithViewBinding(activityQuoraBinding.qNavbarStub)?.viewBinding?.qNavbar
        navBar?.setOnSearchClickListener {
            sendSearchButtonPressedMessage()
        }

        navBar?.setOnBackButtonClickListener {
            popFragmentStack()
        }

        // The side bar is created on first use if it is missing.
        navBar?.setOnSidebarButtonClickListener {
            if (sideBar == null) {
                createSideBar()
            }
            sideBar?.openSidebar(QSideBarInterface.SideBarOpenSource.TAP)
        }

        navBar?.setOnAskButtonClickListener {
            openAskModalForQuestion("")
        }
        setNavBarCanShowAskButton()
        navBar?.setNavBarType(QNavBar.NavBarType.ROOT)

        if (LoginManager.useFixForLogin()) {
            // Only with the login fix: the padding view takes the status bar's height, so it can
            // keep that space while the nav bar is gone.
            navBarPadding = findViewById(R.id.q_navbar_padding)
            val layoutParams = navBarPadding?.getLayoutParams() as? RelativeLayout.LayoutParams
            layoutParams?.height = StatusBarUtil.getStatusBarHeightFromRes(this)
            navBarPadding?.setLayoutParams(layoutParams)
        }
    }

    private fun clearIntent() {
        val intent = intent
        intent.removeExtra("next_url")
        intent.removeExtra("language")
        intent.action = null
    }

    private fun gotoBottomTab(tab: QTab) {
        tabBar?.setSelection(tab)
    }

    override fun onResume() {
        super.onResume()

        QColdStartLogging.recordAppStarted()
        // A launch that will not open another page is recorded as a direct-home event; otherwise
        // the pending direct-home sequence is thrown away.
        if(!DeepLinkHandler.willOpenOtherPageSoon(action)) {
            QDropOffLogger.confirmAndRecordDirectHomeEvent("system_cold_start")
        } else {
            QDropOffLogger.discardDirectHomeSequence()
        }
        // With the login fix on and the user probably logged out, auto login is tried when no
        // deep-link auto login was attempted, or when that attempt has finished and failed.
        if (LoginManager.useFixForLogin() &&
            !LoginManager.isProbablyLoggedIn() &&
            (!DeepLinkHandler.hasAttemptedDeepLinkAutoLogin() || DeepLinkHandler.autoLoginAttemptFinishedAndFailed())
        ) {
            LoginManager.tryGoogleAutoLogin(this, false, false)
        }

        val topFragment = stacksWrapper?.rootFragmentTop
        // Nothing below runs until the stacks wrapper has a top root fragment, so isActive stays
        // false and queued tasks keep waiting.
        if (topFragment == null) {
            return
        }

        FCMIntentService.registerPushNotifToken(this)
        stacksWrapper?.let { stacksWrapper -> AppRefreshHelper.onResume(this, stacksWrapper) }

        val activeQBFrag = pagesManager?.activeQbf
        // The active page is told it is shown, unless a deep link is meant to load first.
        activeQBFrag?.let activeQbf@ {
            if (DeepLinkHandler.shouldLoadDeepLinkFirst(action)) {
                return@activeQbf
            }
            it.onPageShow()
        }
        // Going through the setter pairs onPageShow for this fragment with onPageHide for the one
        // shown before, if they differ.
        currentlyVisibleFragment = topFragment

        // A question kept in questionFromSearch reopens the ask modal with that text;
        // sendSearchButtonPressedMessage clears it.
        if ("" != questionFromSearch) {
            openAskModalForQuestion(questionFromSearch)
        }

        // isActive is set before the queue runs. runOnUiThread runs each task at once here on the
        // main thread, and the list is then cleared so no task runs twice.
        isActive = true
        pendingTaskList?.let { tasks ->
            for (runnable in tasks) {
                runOnUiThread(runnable)
            }
        }
        pendingTaskList?.clear()

        if (null != sideBar && sideBar!!.isSideBarShowing) {
            sideBar!!.onPageShowSidebar(this)
        }

        updateNavBar()

        val activity = this
        // Once the deep-link data is ready, the activity it names is started. With the login fix
        // on, this activity then finishes.
        DeepLinkHandler.waitForDeepLink {
            var intent = DeepLinkHandler.getDeepLinkIntentIfAny(activity)
            if (intent != null) {
                DeepLinkHandler.logDeepLinkOpened()
                activity.startActivity(intent)
                if (LoginManager.useFixForLogin()) {
                    finish()
                }
            }
        }
        // Link shares wait for the askButtonPressed JS handler and run ShareLinkRunnable; other
        // shares wait for openShareModal and run ShareModalRunnable. With nothing shared, cached
        // share files are deleted only when the tab is on its root container and the activity was
        // not recreated.
        var sharedContent = DeepLinkHandler.getSharedContentIfAny()
        if (sharedContent != null) {
            var runnable: Runnable
            val js: String
            if (sharedContent.type === QShareContent.ContentType.LINK) {
                runnable = ShareLinkRunnable(sharedContent, this, TAG)
                js = "askButtonPressed"
            } else {
                runnable = ShareModalRunnable(this, sharedContent, TAG)
                js = "openShareModal"
            }
            currentRootWebViewController?.runWhenMessageIsRegistered(js, runnable)
        } else {
            val activeContainer = pagesManager?.getContainerStackManager(this.currentTabType)?.topContainer
            if (activeContainer is RootContainer && !cleanStart) {
                QShareContent.deleteCacheFiles(this)
            }
        }
        QUpdateAppMessageHandler.onResume(topFragment)
    }

    /**
     * Text goes as shareText and images as a shareImages array to the current root page's
     * openShareModal handler. Any other type sends an empty object. A JSON error is logged, not
     * thrown.
     */
    fun openShareModal(shareContent: QShareContent) {
        val data = JSONObject()
        try {
            val type = shareContent.type
            when (type) {
                QShareContent.ContentType.TEXT -> data.put("shareText", shareContent.text)
                QShareContent.ContentType.IMAGE -> data.put("shareImages", JSONArray(shareContent.images))
                else -> {}
            }
            currentRootWebViewController?.sendMessageToJavaScript("openShareModal", data)
        } catch (e: JSONException) {
            QLog.e(TAG, "Unable to send JS message for opening Share modal e=$e")
        }
    }

    /**
     * Controller of the current tab's bottom root fragment. When that root is a SwitcherFragment
     * without its own controller, the controller of its active inner page is used. Null when there
     * is no tab or root.
     */
    private val currentRootWebViewController: QWebViewController?
        get() {
            val currentTab = currentTabType ?: return null
            val currentRootFragment = stacksWrapper?.getRootFragmentBottom(currentTab) ?: return null
            var controller = currentRootFragment.webViewController
            // if current root is switcher fragment, then return the current tab fragment's WebViewController
            if (controller == null && currentRootFragment is SwitcherFragment) {
                controller = currentRootFragment.currentWebViewController
            }

            return controller
        }

    private fun executeIfResumed(runnable: Runnable) {
        // Wraps the task in an ExecuteIfResumedRunnable and posts that to the UI thread.
        runOnUiThread(ExecuteIfResumedRunnable(this, runnable, TAG))
    }

    override fun onDestroy() {
        // Undoes each registration made in onCreate before the base class tears down.
        QMessageBroadcaster.remove(MessageDict.UPDATE_BADGE_PROPERTIES, tabBadgeUpdateCallback)
        QMessageBroadcaster.remove(MessageDict.UPDATE_THEME, updateThemeCallback)
        if (LoginManager.useFixForLogin()) {
            QEvents.removeListener(QEvents.Event.USER_LOGGED_IN, userLoggedInListener)
            QEvents.removeListener(QEvents.Event.USER_LOGGED_OUT, userLoggedOutListener)
        }
        super.onDestroy()
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Keeps currentlyVisibleFragment in step with the stack's top once fragments resume.
        updateCurrentlyVisibleFragment()
    }

    private fun updateCurrentlyVisibleFragment() {
        stacksWrapper?.rootFragmentTop?.let { fragment ->
            currentlyVisibleFragment = fragment
        }
    }

    /**
     * Undoes onResume. isActive turns false first. Setting the visible fragment to null makes the
     * previous page hide through the setter, and the active page is hidden too. An
     * OutOfMemoryError from super.onPause is logged and swallowed.
     */
    override fun onPause() {
        isActive = false
        AppRefreshHelper.onPause()
        currentlyVisibleFragment = null
        val activeQBF = pagesManager?.activeQbf
        activeQBF?.onPageHide()
        if (sideBar != null && sideBar!!.isSideBarShowing) {
            sideBar!!.onPageHideSidebar(this)
        }
        try {
            super.onPause()
        } catch (e: OutOfMemoryError) {
            QLog.e(TAG, "out of memory in onpause (samsung issue?)", e)
        }
    }

    /**
     * Handlers are tried in order: base class, side bar, popping the nav stack, then the visible
     * fragment. After that, on the feed tab with a visible fragment, the task moves to the
     * background; digest and external-intent launches return false so the system handles back. On
     * any other tab, back switches to the feed.
     */
    override fun handleBackPressed(usedBackButton: Boolean): Boolean {
        if (super.handleBackPressed(usedBackButton)) {
            return true
        }

        if (sideBar != null && sideBar!!.handleBackPressed()) {
            return true
        }

        if (popFragmentStack()) {
            return true
        }

        if (null != mCurrentlyVisibleFragment && mCurrentlyVisibleFragment!!.onBackPressed()) {
            return true
        }

        if (currentTabType === QTab.FEED) {
            if (null != mCurrentlyVisibleFragment) {
                if (action != ACTION_DIGEST && action != ACTION_EXTERNAL_INTENT) {
                    moveTaskToBack(true)
                } else {
                    return false
                }
            }
        } else {
            gotoBottomTab(QTab.FEED)
        }

        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return false
    }

    override fun onTrimMemory(level: Int) {
        QLog.i(TAG, "QuoraActivity.onTrimMemory $level")
        MemoryUtil.getAvailableMemory()
        // The running levels (MODERATE 5, LOW 10, CRITICAL 15) pass this check. Example: level 10
        // is recorded as a low-memory drop-off, while UI_HIDDEN (20) is not.
        if (level <= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            QDropOffLogger.recordDirectHomeEvent("app_low_memory")
        }
    }

    override var currentlyVisibleFragment: QBaseFragment?
        get() = mCurrentlyVisibleFragment
        set(nextFragment) {
        val prevFragment = mCurrentlyVisibleFragment
        // Assigning the same fragment again does nothing, so show and hide callbacks fire only on
        // a real change.
        if (nextFragment === prevFragment) {
            return
        }

        mCurrentlyVisibleFragment = nextFragment

        transitionFragmentVisibility(prevFragment, nextFragment)
    }

    /**
     * The new fragment gets onPageShow only when no overlay is on top, but its web view becomes
     * visible either way. The old fragment's onPageHide is skipped while an overlay is on top.
     * With no PagesManager, both calls happen.
     */
    private fun transitionFragmentVisibility(prevFragment: QBaseFragment?, nextFragment: QBaseFragment?) {
        if (nextFragment != null) {
            val manager = pagesManager
            val internal = manager?.internal
            if (manager == null || internal == null || !internal.isOverlayOnTop) {
                nextFragment.onPageShow()
            }
            nextFragment.setWebViewVisibility(View.VISIBLE)
        }

        if (prevFragment != null) {
            val manager = pagesManager
            if (manager != null) {
                val internal = manager.internal
                if (internal != null && internal.isOverlayOnTop) {
                    return
                }
            }
            prevFragment.onPageHide()
        }
    }

    fun setSwipeEnabled(enabled: Boolean) {
        // Side bar swiping only changes when the side bar is a QSideBar.
        mCurrentlyVisibleFragment?.setSwipeEnabled(enabled)
        (sideBar as? QSideBar)?.setSwipingEnabled(enabled)
    }

    /**
     * Builds the root SwitcherFragment for a tab. On the feed, a digest launch opens the feed URL
     * extra, but a recreated activity drops that extra; other launches give the feed the cached
     * referrer. The notifications tab opened from a notification starts at bundle_url. A
     * switch-tab deep link whose URL maps to this tab starts at that URL and overrides any earlier
     * startUrl.
     */
    fun createTabFragment(qtab: QTab): QBaseFragment {
        val url = QHost.baseURLWithPath(qtab.path)
        var startUrl: String? = null
        var referrer = ""
        if (qtab === QTab.FEED) {
            if (ACTION_DIGEST == action) {
                if (cleanStart) {
                    intent.removeExtra(FEED_URL_EXTRA)
                } else {
                    startUrl = intent.getStringExtra(FEED_URL_EXTRA)
                }
            } else {
                val feedReferrer = getQuoraReferrer()
                if (feedReferrer != null) {
                    referrer = feedReferrer
                }
            }
        }

        if (qtab === QTab.NOTIFS && ACTION_NOTIFICATION == intent.action) {
            startUrl = intent.getStringExtra("bundle_url")
        }

        if (ACTION_DEEP_LINK_SWITCH_TAB == action && getSelectedTab(intent.getStringExtra("url")) === qtab) {
            startUrl = intent.getStringExtra("url")
        }

        return SwitcherFragment.newInstance(this, qtab, url, startUrl, referrer)
    }

    /**
     * Compares the URL path, with one trailing slash removed, against each tab's path. Example:
     * "/x/" is compared as "/x". The last matching tab wins, and the result is null when no tab
     * matches.
     */
    private fun getSelectedTab(url: String?): QTab? {
        var path = Uri.parse(url).path
        var selectedTab: QTab? = null

        if (path != null) {
            //remove the last '/' to match the path
            if (path.endsWith("/")) {
                path = path.substring(0, path.length - 1)   //removes the last character
            }
        }

        for (qTab in QTab.values()) {
            if (qTab.path == path) {
                selectedTab = qTab
            }
        }
        return selectedTab
    }

    /**
     * The URL is pushed as a new page when no tab matches, when a notification points at a tab
     * other than notifications, or when the tab bar does not take the selection. Otherwise
     * selecting the tab is enough.
     */
    private fun selectTabFromDeepLink(url: String?, action: String?) {
        val selectedTab = getSelectedTab(url)

        if (selectedTab == null || selectedTab != QTab.NOTIFS && ACTION_NOTIFICATION == action) {
            val referrer = getQuoraReferrer()
            addNewFragment(url, referrer, "", "DEFAULT_NAMESPACE", false)
            return
        }

        val tabBar = tabBar
        if (tabBar != null && tabBar.setSelection(selectedTab)) {
            return
        }
        val referrer = getQuoraReferrer()
        addNewFragment(url, referrer, "", "DEFAULT_NAMESPACE", false)
    }

    private fun closeOverlayIfAny() {
        val pagesManager = pagesManager
        // Only action-view overlay containers are destroyed, and only while an overlay is on top.
        if (pagesManager != null && pagesManager.isOverlayOnTop) {
            this.pagesManager?.destroyOverlayContainers(ContainerType.CT_ACTIONVIEW)
        }
    }

    /**
     * Routes by action. A notification clears its status notification, closes overlays and selects
     * a tab from url, or from the notifications path when url is missing. A switch-tab link
     * selects from url. A nav-stack link pushes url as a page. An external intent opens url in
     * ActionBarContentActivity, but only on a fresh start.
     */
    private fun handleIntentAction(intent: Intent) {
        val action = intent.action
        QColdStartLogging.setIntentAction(action)

        if (ACTION_NOTIFICATION == action) {
            // push_id_intent is read only when clear_clicked_notif is present; otherwise -1 is
            // passed.
            val notifToClear = if (intent.hasExtra("clear_clicked_notif")) intent.getIntExtra("push_id_intent", -1) else -1
            clearStatusNotifications(notifToClear)
            closeOverlayIfAny()
            selectTabFromDeepLink(
                    if (intent.hasExtra("url")) intent.getStringExtra("url") else QTab.NOTIFS.path,
                    action)
        } else if (ACTION_DEEP_LINK_SWITCH_TAB == action) {
            if (intent.hasExtra("url")) {
                selectTabFromDeepLink(intent.getStringExtra("url"), action)
            }
        } else if (ACTION_DEEP_LINK_NAV_STACK == action) {
            if (intent.hasExtra("url")) {
                closeOverlayIfAny()
                val referrer = getQuoraReferrer()
                addNewFragment(intent.getStringExtra("url"), referrer, null, "DEFAULT_NAMESPACE", false)
            }
        } else if (ACTION_EXTERNAL_INTENT == action) {
            if (intent.hasExtra("url") && !cleanStart) {
                val url = intent.getStringExtra("url")
                val quoraIntent = Intent(this, ActionBarContentActivity::class.java)
                quoraIntent.putExtra("url", url)
                startActivity(quoraIntent)
            }
        }
        // A screen that sends the user on here (NondismissableModalActivity) names the page to open.
        intent.getStringExtra("next_url")?.let {
            addNewFragment(it, getQuoraReferrer(), null, "DEFAULT_NAMESPACE", false)
        }
    }

    /**
     * The referrer cache is reset before setIntent so getQuoraReferrer reads the new intent. The
     * action is saved before clearIntent nulls it, and a null intent returns early.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        mReferrer = null

        setIntent(intent)
        if (intent == null) {
            return
        }
        action = intent.action

        NotificationsUtils.markNotifications(intent, this)

        handleIntentAction(intent)
        clearIntent()

        // close side bar when new intent is called
        if (sideBar != null && sideBar!!.isSideBarShowing) {
            sideBar!!.closeSidebar(false)
        }
    }

    /**
     * An empty payload is ignored. Otherwise the badges go to the tab bar and to every root page
     * as a JS message. A "value" field sets the homescreen badge count, and a "profile" object
     * sets the profile photo badge from its count, drawn as a dot when style is "dot" in any
     * letter case.
     */
    private val tabBadgeUpdateCallback = IMessageHandlerCallback { data, _ ->
        if (data.length() != 0) { // length of 0 means nothing to set
            tabBar?.setTabBadges(data)

            // pass the badge data to each tab's root fragment
            setTabBadgesFragments(data)
            if (data.has("value")) {
                QUtil.setSamsungHomescreenBadge(this@QuoraActivity, data.getInt("value"))
            }

            val o = data.opt("profile")
            if (o is JSONObject) {
                navBar?.let { navBar ->
                    val s = o.optString("count")
                    navBar.setProfilePhotoBadge(s, "dot".equals(o.optString("style"), ignoreCase = true))
                }
            }
        }
    }

    /**
     * Re-applies the theme to the layout, the nav bar if present, the bottom navigation bar and
     * the side bar colors.
     */
    private val updateThemeCallback = IMessageHandlerCallback { _, _ ->
        QThemeUtil.applyThemeForLayout(this@QuoraActivity)
        if(navBar != null) {
            QThemeUtil.applyThemeForNavBar(this@QuoraActivity, navBar!!)
        }

        QThemeUtil.applyThemeForBottomNavigationBar(this@QuoraActivity)
        sideBar?.refreshSideBarColors()
    }

    /**
     * Tab management methods
     */

    private fun setTabFragmentsVisibility(tabBar: QTabBar?) {
        // For each tab, the selected tab's active fragment is shown and made the visible fragment,
        // and the others are hidden, with one committed transaction per tab.
        // commitAllowingStateLoss lets this run even after state has been saved.
        if (tabBar == null) {
            return
        }
        val selectedTab = tabBar.selectedTabType
        for (tab in tabBar.currentQTabs) {
            val pagesManager = pagesManager
            val internal = pagesManager?.internal
            val fragment = internal?.getActiveQbf(tab)

            if (tab === selectedTab) {
                currentlyVisibleFragment = fragment
                val transaction = supportFragmentManager.beginTransaction()
                QTransactionHelper.modify(QTransactionHelper.CMD.SHOW, transaction, fragment)
                transaction.commitAllowingStateLoss()
            } else {
                val transaction = supportFragmentManager.beginTransaction()
                QTransactionHelper.modify(QTransactionHelper.CMD.HIDE, transaction, fragment)
                transaction.commitAllowingStateLoss()
            }
        }
    }

    private fun setupTabBarTabsListener(tabBar: QTabBar?) {
        tabBar?.setupTabsListener(object : QTabBar.OnTabSelectionListener {

            var fm = supportFragmentManager

            // Hides the visible fragment and shows the tab's top root fragment in one transaction.
            // It then switches the container stack, updates the visible fragment and nav bar, and
            // logs performance from the previous tab.
            override fun onTabSelected(tab: QTab) {
                logTabBarTabClick(tab)
                val fragment = stacksWrapper?.getRootFragmentTop(tab)

                val transaction = fm.beginTransaction()
                QTransactionHelper.modify(QTransactionHelper.CMD.HIDE, transaction, mCurrentlyVisibleFragment)
                QTransactionHelper.modify(QTransactionHelper.CMD.SHOW, transaction, fragment)
                transaction.commitAllowingStateLoss()

                if (tab != null) {
                    pagesManager?.displayContainerStack(tab)
                }
                currentlyVisibleFragment = fragment

                updateNavBar()

                // mSelectedTab still holds the previous tab here, so its title becomes the origin
                // of the performance log.
                mSelectedTab?.let { startPerformanceLoggingForTab(it.title, tab) }
                mSelectedTab = tab

                // The content wrapper is raised by 2dp only when the root is a SwitcherFragment
                // with more than one inner tab, and is flat otherwise.
                val tabElevation = when (fragment) {
                    is SwitcherFragment -> {
                        if (fragment.tabs.size > 1)
                            MetricsUtil.dpToPx(2f)
                        else
                            0
                    }
                    else -> 0
                }

                findViewById<View>(R.id.content_wrapper).elevation = tabElevation.toFloat()
            }

            override fun onTabUnselected(tab: QTab) {
                val fragment = stacksWrapper?.getRootFragmentTop(tab)
                val transaction = fm.beginTransaction()
                QTransactionHelper.modify(QTransactionHelper.CMD.HIDE, transaction, fragment)
                transaction.commitAllowingStateLoss()
            }

            // At the bottom of the stack, reselecting resets a switcher to its main tab or scrolls
            // other pages to the top. Deeper in, the stack is cleared to its root, with hide and
            // show callbacks around the change.
            override fun onTabReselected(tab: QTab) {
                val fragment = stacksWrapper?.getRootFragmentTop(tab)
                if (stacksWrapper?.isBottomFragment(tab) == true) {
                    if (fragment == null) {
                        // do nothing
                    } else if (fragment is SwitcherFragment) {
                        fragment.resetToMainTab()
                    } else {
                        fragment.scrollToTop()
                    }
                } else {
                    fragment?.onPageHide()
                    val newFragment = clearFragmentStack(tab)
                    newFragment?.onPageShow()
                }
            }
        })
    }

    /**
     * Logging is skipped when tabPressed returns true for the target tab. Otherwise the target
     * tab's root controller is asked to time the page load, with the origin tab's name.
     */
    private fun startPerformanceLoggingForTab(originTabName: String?, targetTab: QTab?) {
        if (targetTab != null) {
            tabBar?.let { tabBar ->
                if (tabBar.tabPressed(targetTab)) {
                    return
                }
            }
        }
        val rootTabFrag = stacksWrapper?.getRootFragmentTop(targetTab)
        val controller = rootTabFrag?.webViewController
        controller?.startPerfLoggingForTabPageLoad(originTabName)
    }

    private fun logTabBarTabClick(tab: QTab?) {
        logTabBarTabClick(tab?.title)
    }

    fun logTabBarTabClick(tabName: String?) {
        ApiLogs.logTabBarTabPress(tabName)
    }

    fun preLoadTabFragments(data: JSONObject?) {
        // Does nothing while the preload manager or the data is null.
        preloadTabsManager?.let { tabsManager ->
            data?.let {
                tabsManager.preloadTabFragments(data, this)
            }
        }
    }

    /**
     * Only root fragments whose view exists get the message. Each receives the badge data, a nav
     * stack size of 1, and whether its tab is the current one.
     */
    private fun setTabBadgesFragments(data: JSONObject) {
        val tabs: Collection<QTab>? = tabBar?.currentQTabs
        if (tabs != null) {
            for (tab in tabs) {
                val tabFragment = stacksWrapper?.getRootFragmentTop(tab)
                if (tabFragment != null) {
                    val view = tabFragment.view
                    if (view != null) {
                        val obj = JSONObject()
                        obj.put("badgeCountData", data)
                        obj.put("navStackSize", 1)
                        obj.put("isTabSelected", tab === currentTabType)
                        tabFragment.sendMessageToJavaScript("youAreRootAndYourBadgeCountIsChanging", obj)
                    }
                }
            }
        }
    }

    private fun clearStatusNotifications(notifToClear: Int) {
        NotificationsUtils.clearStatusBarNotifications(this, false, notifToClear)
    }

    /**
     * Stops when there is no language extra, when the activity is recreated, or when the language
     * equals the stored one. Otherwise it stores the language, sets the subdomain from the intent
     * and syncs silos with NOTIF as the source.
     */
    private fun checkLanguage() {
        val intent = getIntent()
        if (!intent.hasExtra("language") || cleanStart) {
            return
        }

        val language = intent.getStringExtra("language")
        val currentLanguage = QKeyValueStore.getString("language")
        if (language == null || language == currentLanguage) {
            return
        }

        QKeyValueStore.setString("language", language)
        QHost.setSubdomain(intent.getStringExtra("subdomain"))
        SiloUtils.syncLanguage(this, SiloUtils.SiloSwitchSource.NOTIF)
    }

    /**
     * Always deferred through executeIfResumed, so pages requested while handling intents in
     * onCreate or onNewIntent are added by AddNewFragmentRunnable on the UI thread.
     */
    fun addNewFragment(url: String?, referrer: String?, html: String?, namespace: String?, hideNavigationBar: Boolean) {
        executeIfResumed(AddNewFragmentRunnable(
                this@QuoraActivity, url, namespace, referrer, html, hideNavigationBar, TAG))
    }

    /**
     * Returns false at a tab's bottom fragment, so back handling falls through. Otherwise it
     * removes the top fragment and shows the one below it. A warmed controller of the removed page
     * is recycled.
     */
    private fun popFragmentStack(): Boolean {
        if (stacksWrapper?.isBottomFragment == true) {
            return false
        }
        // Read before pop, so it names the fragment that becomes the top.
        val currentFragment = stacksWrapper?.rootFragmentPenultimate
        val newFragment = stacksWrapper?.pop()
        var enterAnimation = AnimationProvider.navEnterStartFadeIn(getResources())
        val exitAnimation = AnimationProvider.navExitEndDecelerate(getResources())

        // Modify enterAnimation to fade in the underlying Container
        if (stacksWrapper?.isBottomFragment == true) {
            val tabBarAnim = AnimationUtils.loadAnimation(this, enterAnimation)
            tabContainer?.startAnimation(tabBarAnim)
            enterAnimation = R.anim.no_op_anim
        }
        val transaction = supportFragmentManager.beginTransaction().setCustomAnimations(enterAnimation, exitAnimation)
        QTransactionHelper.modify(QTransactionHelper.CMD.REMOVE, transaction, newFragment)
        QTransactionHelper.modify(QTransactionHelper.CMD.SHOW, transaction, currentFragment)
        transaction.commitAllowingStateLoss()
        if (newFragment !== null && newFragment.webViewController != null && newFragment.webViewController!!.isRequestedWarming) {
            newFragment.webViewController?.let {
                webViewControllerFactory.recycle(it)
            }
        }
        currentlyVisibleFragment = currentFragment
        // Back at the bottom, the nav bar, the tabs and side bar swiping return and the tab's nav
        // stack is dropped; otherwise the nav bar stays in CONTENT mode.
        if (stacksWrapper?.isBottomFragment == true || currentFragment == null) {
            navBar?.visibility = View.VISIBLE
            tabContainer?.visibility = View.VISIBLE
            sideBar?.setSwipingEnabled(true)
            currentTabType?.let { mNavStackManager?.removeStackForTab(it) }
        } else {
            navBar?.setNavBarType(QNavBar.NavBarType.CONTENT)
        }

        currentFragment?.let { ReadingTimeTracker.onModalClosed(it.webViewController) }
        updateNavBar()
        return true
    }

    /**
     * A container's UI state reaches the nav bar only when it comes from the visible fragment's
     * controller; states from background pages are ignored.
     */
    override fun setContainerUIState(containerState: ContainerUIState, webViewController: QWebViewController) {
        currentlyVisibleFragment?.takeIf { it.webViewController == webViewController }?.let {
            navBar?.apply {
                setWebViewController(webViewController)
                applyFromContainerState(containerState)
            }
        }
    }

    /**
     * Acts only when the tab's top container is a RootContainer and the stack holds more than its
     * bottom fragment. It then clears down to the root, with hide and show callbacks around the
     * change.
     */
    fun clearRootNavigationStack() {
        val tab = currentTabType
        val csm = pagesManager?.getContainerStackManager(tab)
        val container = csm?.topContainer
        if (container !is RootContainer) {
            return
        }

        val rootFragment = stacksWrapper?.getRootFragmentTop(tab)
        if (stacksWrapper?.isBottomFragment(tab) == true) {
            return
        }

        rootFragment?.onPageHide()
        val newFragment = clearFragmentStack(tab)
        newFragment?.onPageShow()
    }

    /**
     * Closes popover menus. With an overlay on top, it clears the tab's root stack, shows the
     * root, destroys non-root containers and resets the status bar color; otherwise it clears the
     * root navigation stack. In both cases it ends on the feed tab.
     */
    fun clearModalsAndNavigationStack() {
        QLog.i(TAG, "Calling closePopoverMenu")
        QPopoverMenuManagerUtil.closePopoverMenu(this, false)
        val moManager = pagesManager
        if (moManager != null && moManager.isOverlayOnTop) {
            QLog.i(TAG, "isOverlayOnTop is true")
            val fm = supportFragmentManager
            val tab = currentTabType
            if (tab != null) {
                stacksWrapper?.clearRootStack(fm, tab)
            }
            val rootFragment = stacksWrapper?.getRootFragmentTop(tab)
            val transaction = fm.beginTransaction()
            QTransactionHelper.modify(QTransactionHelper.CMD.SHOW, transaction, rootFragment)
            transaction.commitAllowingStateLoss()

            pagesManager?.destroyAllNonRootContainers()
            QThemeUtil.setDefaultStatusBarColor(this)
            rootFragment?.onPageShow()
            clearFragmentStackPostProcess(rootFragment)
        } else {
            QLog.i(TAG, "isOverlayOnTop is false")
            clearRootNavigationStack()
        }
        if (currentTabType != QTab.FEED) {
            // Only calls gotoBottomTab if we currently aren't on the feed page
            QLog.i(TAG, "Calling gotoBottomTab")
            gotoBottomTab(QTab.FEED)
        }
    }

    /**
     * Already at the bottom, it returns the top root fragment and changes nothing. Otherwise it
     * pops the top fragment, clears the rest of the stack, removes the popped fragment and shows
     * the root in one animated transaction, then restores the bars. Returns the shown root, which
     * may be null.
     */
    fun clearFragmentStack(tab: QTab?): QBaseFragment? {
        if (stacksWrapper?.isBottomFragment(tab) == true) {
            return stacksWrapper?.getRootFragmentTop(tab)
        }

        val fm = supportFragmentManager
        val oldFragment = stacksWrapper?.pop(tab)
        if (tab != null) {
            stacksWrapper?.clearStack(fm, tab)
        }
        val newFragment = stacksWrapper?.getRootFragmentTop(tab)
        val transaction = fm.beginTransaction()
                .setCustomAnimations(R.anim.enter_left, R.anim.exit_right)

        var enterAnimation = AnimationProvider.navEnterStartFadeIn(getResources())
        var exitAnimation = AnimationProvider.navExitEndDecelerate(getResources())
        transaction.setCustomAnimations(enterAnimation, exitAnimation)
        QTransactionHelper.modify(QTransactionHelper.CMD.REMOVE, transaction, oldFragment)
        QTransactionHelper.modify(QTransactionHelper.CMD.SHOW, transaction, newFragment)
        transaction.commitAllowingStateLoss()

        clearFragmentStackPostProcess(newFragment)
        return newFragment
    }

    /**
     * Puts the screen back in root state: side bar swiping and the nav bar return, the tab's nav
     * stack is dropped, the root becomes the visible fragment and the tabs are shown again.
     */
    private fun clearFragmentStackPostProcess(baseFragment: QBaseFragment?) {
        sideBar?.setSwipingEnabled(true)
        currentTabType?.let { mNavStackManager?.removeStackForTab(it) }
        navBar?.visibility = View.VISIBLE
        currentlyVisibleFragment = baseFragment
        updateNavBar()
        tabContainer?.visibility = View.VISIBLE

        ReadingTimeTracker.onModalClosed(baseFragment?.webViewController)
    }

    /**
     * The title is the tab's title unless the root container holds more than one pagelet, which
     * switches to CONTENT mode with no title. Example: pageletCount 1 gives ROOT with the tab
     * title, and 3 gives CONTENT. In ROOT mode the ANSWER tab hides the border. The visible page's
     * container state gets the title if it has none and is then applied.
     */
    private fun updateNavBar() {
        val currentTab = tabBar?.selectedTabType
        if (navBar == null) {
            return
        }

        var title: String? = currentTab?.title
        val manager = pagesManager
        val csm = manager?.getContainerStackManager(currentTab)
        val rootContainer = csm?.rootContainer
        if (rootContainer != null) {
            val containerCount = rootContainer.pageletCount
            val showNavStack = containerCount > 1
            setNavBarCanShowAskButton()
            if (showNavStack) {
                navBar?.setNavBarType(QNavBar.NavBarType.CONTENT)
                navBar?.showNavBarBorder()
                title = null
            } else {
                navBar?.setNavBarType(QNavBar.NavBarType.ROOT)
                if (tabBar?.selectedTabType == QTab.ANSWER) { // tab bar shadows
                    navBar?.hideNavBarBorder()
                } else {
                    navBar?.showNavBarBorder()
                }
            }
            if (title != null) {
                navBar?.setTitle(title)
            }
            // Visibility is unlocked only for root pages of a user who is probably logged in.
            if (!showNavStack && LoginManager.isProbablyLoggedIn()) {
                navBar?.allowSetVisibility = true
            }

            currentlyVisibleFragment?.takeIf { it.webViewController != null }?.let {
                navBar?.apply {
                    setWebViewController(it.webViewController)

                    var containerState = it.webViewController?.containerUIState
                    if (title != null && containerState != null) {
                        containerState.updateTitleIfNotSpecified(title)
                    }
                    containerState?.let { applyFromContainerState(it) }
                }
            }
        }
    }

    // The floating button stands for the ask button, so it shows on the tabs that can ask.
    fun shouldShowFloatingActionButton() = navBar?.tabTypeCanShowAskButton == true

    /**
     * The ask button is allowed on every tab except NOTIFS and SPACES. Nothing changes while no
     * tab is selected.
     */
    private fun setNavBarCanShowAskButton() {
        tabBar?.selectedTabType?.let { tab ->
            navBar?.tabTypeCanShowAskButton = (
                tab != QTab.NOTIFS && tab != QTab.SPACES
            )
        }
    }

    override fun dismiss() {
        // Popping the nav stack comes first; the base dismiss runs only at the bottom of the
        // stack.
        if (popFragmentStack()) {
            return
        }

        super.dismiss()
    }

    /**
     * Uses the action-view toast stub when a tab is selected and its nav stack is not stacked
     * (this includes a null manager), and the fullscreen stub otherwise.
     */
    override val toastContainerStubId: Int
        get() {
            val currentTab = currentTabType
            if (currentTab != null && mNavStackManager?.isStacked(currentTab) != true) {
                return R.id.actionview_toast_stub
            }
            return R.id.fullscreen_toast_stub
        }

    override val toastContainerViewId: Int
        get() {
            // Same rule as the stub getter, so the container always matches the chosen stub.
            val currentTab = currentTabType
            if (currentTab != null && mNavStackManager?.isStacked(currentTab) != true) {
                return R.id.actionview_toast_container
            }
            return R.id.fullscreen_toast_container
        }

    private fun sendSearchButtonPressedMessage() {
        currentlyVisibleFragment?.webViewController?.let { webViewController ->
            questionFromSearch = ""
            webViewController.sendMessageToJavaScript("searchButtonPressed")
        }
    }

    private val userLoggedInListener: QEvents.EventListener = object : QEvents.EventListener {
        override fun onEvent(broadcastingObjectRef: WeakReference<Any>?) {
            val tag = TAG
            // Login handling is deferred until the activity is resumed and then runs through
            // UserLoggedInRunnable.
            executeIfResumed(UserLoggedInRunnable(
                this@QuoraActivity, tag))
        }
    }

    private val userLoggedOutListener: QEvents.EventListener = object : QEvents.EventListener {
        // Runs at once, not deferred. It drops cached controllers, resets deep-link state, closes
        // the side bar and removes the feed URL extra. Pages are reset to the feed before the
        // reload, because the reload uses the selected tab.
        override fun onEvent(broadcastingObjectRef: WeakReference<Any>?) {
            webViewControllerFactory.clearCachedWebviewControllers()
            DeepLinkHandler.onDeepLinkNewIntent()

            if (sideBar != null && sideBar!!.isSideBarShowing) {
                sideBar!!.closeSidebar(false)
            }
            intent.removeExtra(FEED_URL_EXTRA)
            resetAllPagesAfterLoggedOut()
            reloadFeedPageAfterLoginStateChanged()
            updateUIForCurrentLoginState()
        }
    }

    companion object {
        /**
         * The action constants are the ones handleIntentAction and back handling compare against
         * intent actions.
         */
        private const val TAG = "QuoraActivity"
        const val FEED_URL_EXTRA = "feed_url"
        const val ACTION_HOME = "com.caldavia.android.VIEW_HOME"
        const val ACTION_NOTIFICATION = "com.caldavia.android.VIEW_NOTIFICATIONS"
        const val ACTION_DIGEST = "com.caldavia.android.VIEW_DIGEST"
        const val ACTION_EXTERNAL_INTENT = "com.caldavia.android.VIEW_EXTERNAL_INTENT"
        const val ACTION_DEEP_LINK_SWITCH_TAB = "com.caldavia.android.DEEP_LINK_VIEW_TAB"
        const val ACTION_DEEP_LINK_NAV_STACK = "com.caldavia.android.DEEP_LINK_NAV_STACK"
        private val PUSH_NOTIF_REFERRER = "https://push_notif.deeplink"
        /**
         * Shared by all activity instances. startFirstWebView uses it as the feed referrer when
         * the next feed URL differs from it.
         */
        private var loadedFeedURL: String? = null
    }

}
