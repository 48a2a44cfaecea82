/*
 * Refreshes the activity for a new login state: reloads the feed and updates login-dependent UI,
 * resetting containers first when auto-login has not finished.
 */
package com.caldavia.android.components.activities

import com.caldavia.android.model.deeplink.DeepLinkHandler
import com.caldavia.android.util.QRunnable

/**
 * Destroy all non-root containers and refresh the current root container after logging in
 */
class UserLoggedInRunnable(private val activity: QuoraActivity, name: String) : QRunnable(name) {

    override fun tryRun() {
        if (!DeepLinkHandler.autoLoginAttemptFinished()) {
            activity.pagesManager?.destroyAllNonRootContainers()
            // Hides the visible page before clearing the selected tab's stack, then shows
            // whichever fragment is visible afterwards.
            activity.currentlyVisibleFragment?.onPageHide()
            activity.tabBar?.let {
                activity.clearFragmentStack(it.selectedTabType)
            }
            activity.currentlyVisibleFragment?.onPageShow()
        }
        activity.reloadFeedPageAfterLoginStateChanged()
        activity.updateUIForCurrentLoginState()
    }
}
