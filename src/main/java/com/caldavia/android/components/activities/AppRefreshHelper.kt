package com.caldavia.android.components.activities

import android.text.TextUtils
import com.caldavia.android.controls.QTab
import com.caldavia.android.experiments.QSettings
import com.caldavia.android.experiments.QSettingsManager
import com.caldavia.android.pages.impl.stackswrappers.PStacksWrapper
import com.caldavia.android.fragments.switcherfragment.SwitcherFragment
import com.caldavia.android.util.QHandler
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QUtil
import java.util.Date

/**
 * Helps QuoraActivity with refreshing behavior.
 */
class AppRefreshHelper private constructor() {
    companion object {
        internal val TAG = QUtil.makeTagName(AppRefreshHelper::class.java)

        /**
         * This is shared by all activities. A value of 0 means no pause is pending.
         */
        private var pauseTime: Long = 0

        fun onPause() {
            pauseTime = Date().time
        }

        /*
         *   The setting's last "_"-separated part is the delay in minutes:
         *       Empty, or last part not a number -> nothing happens
         *       "15", "force_15"       -> close modals and refresh the home feed
         *       "no_bogus_garbage_15"  -> close modals only
         */
        fun onResume(
            quoraActivity: QuoraActivity,
            stacksWrapper: PStacksWrapper,
        ) {
            if (pauseTime == 0L) return

            // Reset pauseTime before handling it.
            val pauseTimeCopy = pauseTime
            // pauseTime is cleared before any early return. Each pause is handled at most once,
            // even when the setting is missing or invalid.
            pauseTime = 0

            val settingValue =
                QSettingsManager.getValueForSetting(QSettings.APP_REFRESH_CLOSE_MODALS.settingName)
            if (TextUtils.isEmpty(settingValue)) return

            val settingValueItems = settingValue.split("_")
            if (settingValueItems.isEmpty()) return

            // Only the last "_" part is parsed as the delay: "force_15" gives 15.0, and "force_"
            // gives null, which leads to an early return.
            val settingDelayInMins = settingValueItems[settingValueItems.size - 1].toDoubleOrNull()
            if (settingDelayInMins == null) {
                return
            }

            // Only a "no_" prefix turns off the feed refresh. The modals are cleared in both
            // cases.
            val shouldRefresh = !settingValue.startsWith("no_")

            val msecsSinceOnPause = Date().time - pauseTimeCopy

            // For example, 15 minutes gives 900000 ms. A resume sooner than that after the pause
            // changes nothing.
            val settingDelayInMsecs = settingDelayInMins * 60 * 1000
            if (msecsSinceOnPause < settingDelayInMsecs) return

            QLog.i(TAG, "Calling clearModalsAndNavigationStack()")
            quoraActivity.clearModalsAndNavigationStack()

            if (shouldRefresh) {
                refreshHomeFeed(quoraActivity, stacksWrapper)
            }

            QLog.i(TAG, "Exiting AppRefreshHelper.onResume()")
        }

        /**
         * Reset and refresh home feed. To refresh the home feed, we do:
         * 1. show the "New Stories" button
         *
         * 2. reset the feed tab to its main tab.
         *
         * 3. Then hide the "New Stories" button after a short delay.
         */
        private fun refreshHomeFeed(
            quoraActivity: QuoraActivity,
            stacksWrapper: PStacksWrapper,
        ) {
            QLog.i(TAG, "Starting refreshHomeFeed()")

            // If no fragment is marked as visible, onPageShow() may not have been
            // called, so call it now.
            if (quoraActivity.currentlyVisibleFragment == null) {
                QLog.i(TAG, "Starting calling onPageShow()")

                quoraActivity.pagesManager?.activeQbf?.onPageShow()
            }

            val debugTab = QTab.FEED
            val rootFragment = stacksWrapper.getRootFragmentTop(debugTab)
            // The refresh happens only when the feed tab's root is a SwitcherFragment. Otherwise
            // only the modals were cleared.
            if (rootFragment !is SwitcherFragment) return

            val webViewController = rootFragment.currentWebViewController

            QLog.i(TAG, "Calling updateNewStoriesButtonVisibility(true)")
            webViewController?.updateNewStoriesButtonVisibility(true)

            // Reset this tab
            QLog.i(TAG, "Calling resetToMainTab")
            rootFragment.resetToMainTab()

            // Hide the "New Stories" button half a second after showing it.
            val handler = QHandler(TAG)
            val qRunnable: QRunnable =
                object : QRunnable(TAG) {
                    public override fun tryRun() {
                        QLog.i(TAG, "Calling updateNewStoriesButtonVisibility(false)")
                        webViewController?.updateNewStoriesButtonVisibility(false)
                    }
                }
            // The controller is captured before resetToMainTab, so the hide after 500 ms reaches
            // the same controller that showed the button.
            handler.postDelayed(qRunnable, 500)
        }
    }
}
