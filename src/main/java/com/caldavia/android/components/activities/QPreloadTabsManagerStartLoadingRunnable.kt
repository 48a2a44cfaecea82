package com.caldavia.android.components.activities

import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.util.QRunnable

/**
 * Runnable for calling `startLoading` on QBaseFragment with delay
 */
class QPreloadTabsManagerStartLoadingRunnable(private val fragment: QBaseFragment, name: String) : QRunnable(name) {

    /**
     * Runs after the delay even if the fragment has since been loaded by other means.
     */
    override fun tryRun() {
        fragment.startLoading()
    }
}
