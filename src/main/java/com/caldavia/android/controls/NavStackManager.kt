/*
 * Pushes a web page onto a per-tab navigation stack that is drawn over the whole screen.
 * addToNavStack takes a cached controller for the URL or waits for the factory to produce one. It
 * then hands the controller to addToLayout, which registers it as a root pagelet, sets up its nav
 * bar and runs a fragment transaction that adds the new fragment and hides the visible one.
 * tabsWithStacks records which tabs have been pushed to; isStacked reads it to choose the
 * animation path, and removeStackForTab clears an entry.
 */
package com.caldavia.android.controls

import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.FragmentTransaction
import com.caldavia.android.R
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.fragments.QTransactionHelper
import com.caldavia.android.fragments.qwvf.ControllerInitArgs
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.fragments.qwvf.QWebViewFragment
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.pages.impl.ContainerStackManager
import com.caldavia.android.pages.impl.PagesManager
import com.caldavia.android.pages.impl.containers.RootContainer
import com.caldavia.android.pages.impl.pagelets.RootPagelet
import com.caldavia.android.pages.impl.warming.WebViewControllerFactory
import com.caldavia.android.util.AnimationProvider
import java.util.HashSet

class NavStackManager(private val quoraActivity: QuoraActivity) {
    private val pagesManager: PagesManager?
    private val controllerFactory: WebViewControllerFactory
    /**
     * Holds each tab that has had a page pushed; a tab is added after every successful push and
     * removed only through removeStackForTab, and being a set it keeps one entry however many
     * pushes happen.
     */
    private val tabsWithStacks: HashSet<QTab> = HashSet()

    /**
     * Recomputed on each read and used as the delay before the new fragment becomes the activity's
     * visible fragment.
     */
    private val navStackAnimDuration: Long
        get() = AnimationProvider.durationMs(300)

    fun addToNavStack(
        html: String? = "",
        namespace: String = "DEFAULT_NAMESPACE",
        url: String = "",
        qTab: QTab,
        referrer: String,
        hideNavigationBar: Boolean
    ) {
        // A cached controller is used immediately; otherwise the factory calls back once a
        // controller exists.
        val controller: QWebViewController? = controllerFactory.getCachedWebViewController(url)
        if (controller != null) {
            controller.setReferer(referrer)
            addToLayout(controller, qTab, hideNavigationBar)
            // The cache entry is cleared only after the controller has been attached to the
            // layout.
            controllerFactory.clearCachedWebviewController(url)
        } else {
            controllerFactory.getControllerWhenAvailable(html,
                namespace,
                url,
                object : WebViewControllerFactory.OnControllerAvailable {
                    // This callback reaches addToLayout too, which expects the main thread; the
                    // thread it runs on is decided by the factory.
                    override fun onAvailable(controller: QWebViewController) {
                        controller.setReferer(referrer)
                        addToLayout(controller, qTab, hideNavigationBar)
                    }
                }
            )
        }
    }

    /** should be called on main thread due to manipulation of UI elements  */
    private fun addToLayout(
        webViewController: QWebViewController,
        qTab: QTab,
        hideNavigationBar: Boolean
    ) {
        // Returns silently when pagesManager is null or the tab has no stack manager or root
        // container, so no fragment is added and the tab is not recorded.
        val containerStackManager: ContainerStackManager = pagesManager?.getContainerStackManager(
            qTab
        ) ?: return
        val rootContainer: RootContainer = containerStackManager.rootContainer ?: return
        webViewController.setContainerInfo(
            qTab,
            ContainerType.CT_ROOT,
            rootContainer
        )
        // A page pushed on the stack shows a nav bar of its own, with the back button set below.
        webViewController.initArgs = (webViewController.initArgs ?: ControllerInitArgs()).apply { showNavBar = true }
        val newFragment: QWebViewFragment = QWebViewFragment.newInstance(
            webViewController
        )
        rootContainer.addPagelet(
            RootPagelet(
                quoraActivity,
                newFragment
            )
        )

        val navBar: QNavBar? = webViewController.navBar
        navBar?.let {
            it.setNavBarType(QNavBar.NavBarType.NAV_STACK)
            it.visibility = if (hideNavigationBar) View.GONE else View.VISIBLE
            it.setOnBackButtonClickListener { quoraActivity.onBackPressed() }
        }

        /*=====      Manipulate the UI     =====*/
        val currentlyVisibleFragment: QBaseFragment? = quoraActivity.currentlyVisibleFragment

        // the nav stack covers the whole screen
        val navStackContainer: Int = R.id.fragment_container_no_tabs

        val transaction: FragmentTransaction =
            quoraActivity.getSupportFragmentManager().beginTransaction()

        /*=====      Animation      =====*/
        var startAnimID: Int =
            AnimationProvider.navExitStartAndFade(quoraActivity.resources)
        val animation: Animation = AnimationUtils.loadAnimation(
            quoraActivity, startAnimID
        )

        // Setup animation
        val tmpNavBar: View =
            quoraActivity.findViewById<View>(R.id.q_navbar)
        val tabFragContainer: View =
            quoraActivity.findViewById<View>(R.id.tab_container)
        // On the first push for a tab, the tab container plays the exit animation and the hidden
        // fragment gets none; on later pushes the tab container and nav bar are made invisible and
        // the previously stacked fragment exits with the fade animation.
        if (!isStacked(qTab)) {
            // the tab container animates itself, so the hidden fragment needs no exit animation
            tabFragContainer.startAnimation(animation)
            startAnimID = R.anim.no_op_anim
        } else {
            // hide navbar in nav stack
            tmpNavBar.visibility = View.INVISIBLE
            tabFragContainer.visibility = View.INVISIBLE
        }
        val endAnimId: Int = AnimationProvider.navEnterEndDecelerate(quoraActivity.resources)
        // The enter animation applies to the added fragment and the exit animation to the fragment
        // hidden below.
        QTransactionHelper.add(
            transaction.setCustomAnimations(endAnimId, startAnimID),
            newFragment,
            navStackContainer,
            newFragment.tag
        )
        QTransactionHelper.modify(
            QTransactionHelper.CMD.HIDE,
            transaction,
            currentlyVisibleFragment
        )

        // Allows the push even after the activity state is saved, at the risk of the transaction
        // not surviving a restore.
        transaction.commitAllowingStateLoss()
        if (!webViewController.isRequestedWarming) {
            // a controller that was not warmed starts its page here
            webViewController.onPageShow()
        }
        // Recorded after the animation choice, so a tab's first push still takes the not-stacked
        // path and its second push takes the stacked one.
        tabsWithStacks.add(qTab)

        // Update visible fragment after the animation is finished
        val handler: Handler = Handler()
        // Until this delay passes, currentlyVisibleFragment still refers to the fragment that was
        // just hidden.
        handler.postDelayed(Runnable {
            quoraActivity.currentlyVisibleFragment = (
                newFragment
            )
        }, navStackAnimDuration)
        val sideBar: QSideBarInterface? = quoraActivity.sideBar
        // Swiping the side bar is turned off while a stacked page is shown; this class never turns
        // it back on.
        if (sideBar != null) {
            sideBar.setSwipingEnabled(false)
        }
    }

    fun isStacked(qTab: QTab): Boolean {
        return tabsWithStacks.contains(qTab)
    }

    fun removeStackForTab(qTab: QTab) {
        tabsWithStacks.remove(qTab)
    }

    /**
     * Runs after the property initializers; pagesManager may be null, which addToLayout handles by
     * returning early.
     */
    init {
        pagesManager = quoraActivity.pagesManager
        controllerFactory = quoraActivity.webViewControllerFactory
    }
}
