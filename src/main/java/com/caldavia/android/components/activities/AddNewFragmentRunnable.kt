/*
 * Pushes a page onto the current tab's navigation stack when run, doing nothing if no tab is
 * selected.
 */
package com.caldavia.android.components.activities

import com.caldavia.android.util.QRunnable

/**
 * Runnable for adding a new fragment to the navigation stack.
 */
class AddNewFragmentRunnable(
    private val activity: QuoraActivity,
    private val url: String?,
    private val namespace: String?,
    private val referrer: String?,
    private val html: String?,
    private val hideNavigationBar: Boolean,
    name: String) : QRunnable(name) {

    override fun tryRun() {
        val curTab = activity.currentTabType ?: return
        // url, namespace and referrer are required, while html may stay null and is passed on as
        // is.
        if (url  == null || namespace == null || referrer == null) return
        activity.mNavStackManager?.addToNavStack(html, namespace, url, curTab, referrer,
            hideNavigationBar)
    }
}
