package com.caldavia.android.components.activities

import android.os.Bundle
import android.view.View
import com.caldavia.android.R
import com.caldavia.android.controls.QNavBar
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.logging.QColdStartLogging
import com.caldavia.android.model.ContainerUIState
import com.caldavia.android.util.EdgeToEdgeUtil
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil

/**
 * ActionBarContentActivity instances are used to display content on its ActionBar that was retrieved
 * from a Quora server.
 */
open class ActionBarContentActivity : ContentActivity() {
    /**
     * The nav bar of this activity
     */
    protected var navBar: QNavBar? = null

    /**
     * The activity is starting. This is where most initialization should go: calling [ ][.setContentView] to inflate the activity's UI, using [findViewById] to
     * programmatically interact with widgets in the UI, calling [ ][.managedQuery] to retrieve cursors for data being displayed, etc.
     *
     * You can call [.finish] from within this function, in which case onDestroy()
     * will be immediately called without any of the rest of the activity lifecycle ([ onStart][.onStart], [.onResume]) executing.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently
     * supplied in [.onSaveInstanceState]. Note: Otherwise it is null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // This must run first, because ContentActivity.onCreate inflates activityContentBinding,
        // and createNavBar reads its nav bar stub.
        super.onCreate(savedInstanceState)

        // Cold-start timing covers only nav bar creation. The content layout and page loading
        // happen earlier, in super.onCreate.
        QColdStartLogging.recordActivityCreationStart(this)

        createNavBar()

        QColdStartLogging.recordActivityCreationEnd(this)

        // The theme is applied only after the nav bar exists, and only when edge-to-edge is on.
        if (EdgeToEdgeUtil.isEdgeToEdgeEnabled(this)) {
            QThemeUtil.applyThemeForLayout(this)
        }
    }

    private fun createNavBar() {
        // Inflation can give null. navBar then stays null, and every later use checks for null, so
        // the activity runs without a nav bar.
        navBar = QNavBar
            .inflateViewStubWithViewBinding(activityContentBinding.qNavbarStub)
            ?.viewBinding
            ?.qNavbar

        setUpNavBar()
    }

    override fun updateActionBar() {
        if (navBar != null) {
            navBar!!.setNavBarType(QNavBar.NavBarType.CONTENT)
        }
    }

    /**
     * Navbar initialization is done here, all that can be done at this time,
     * without waiting for webview to load, has to be done here
     */
    protected open fun setUpNavBar() {
        if (navBar != null) {
            navBar!!.setOnBackButtonClickListener { v: View? ->
                this@ActionBarContentActivity.homeMenuItemClicked()
            }
        }

        if (navBar != null) {
            navBar!!.setNavBarType(QNavBar.NavBarType.CONTENT)
        }

        // In anon mode, the nav bar switches to its anon look and pull-to-refresh is turned off on
        // the hosted web view.
        if (isInAnonMode) {
            navBar?.makeAnon()
            val qbvf = fragment
            if (qbvf != null) {
                val qwvc = qbvf.webViewController
                if (qwvc != null) {
                    qwvc.disablePullToRefresh()
                }
            }
        }
    }

    /**
     * Handles a back press. If super doesn't consume it, the activity is finished.
     *
     * @param usedBackButton true if the back button was clicked, false if it was
     * the hardware back key.
     * @return true, the event is always consumed
     */
    override fun handleBackPressed(usedBackButton: Boolean): Boolean {
        // This always returns true. When super does not consume the press, the activity finishes
        // instead of letting the event fall through.
        if (super.handleBackPressed(usedBackButton)) {
            return true // event was consumed by super
        }
        finish()
        return true
    }

    override fun setTitle(title: CharSequence) {
        // The title goes to the nav bar, not the window, and super is not called. With no nav bar,
        // this does nothing.
        navBar?.setTitle(title)
    }

    override fun setContainerUIState(
        containerUIState: ContainerUIState,
        webViewController: QWebViewController,
    ) {
        navBar?.setWebViewController(webViewController)
        navBar?.applyFromContainerState(containerUIState)
    }

    override fun overrideActivityOpenAnimation() {
        if (isInAnonMode) {
            // In anon mode, the page slides in from the bottom while the old one fades. The close
            // animation reverses this.
            overridePendingTransition(R.anim.enter_bottom, R.anim.exit_fade)
        } else {
            super.overrideActivityOpenAnimation()
        }
    }

    override fun overrideActivityCloseAnimation() {
        if (isInAnonMode) {
            overridePendingTransition(R.anim.enter_fade, R.anim.exit_bottom)
        } else {
            super.overrideActivityCloseAnimation()
        }
    }

    /**
     * Both edge-to-edge overrides use the same check, so the insets padding and the transparent
     * status bar are always on or off together.
     */
    override fun shouldApplyNonTopWindowInsetsPadding(): Boolean {
        return EdgeToEdgeUtil.isEdgeToEdgeEnabled(this)
    }

    override fun shouldUseTransparentStatus(): Boolean {
        return EdgeToEdgeUtil.isEdgeToEdgeEnabled(this)
    }

    companion object {
        @JvmField
        val TAG = QUtil.makeTagName(ActionBarContentActivity::class.java)
    }
}
