/*
 * Shows a reset-instance button when a page stays in the LOADING state for ten seconds, but only
 * on non-production instances. The init block finds the button in the given view, wires its click
 * listener and builds the timer that reveals it. startTimer and stopTimer keep the timer and the
 * timerRunning flag in step. In production, or with no activity, every field stays null and both
 * methods return at once.
 */
package com.caldavia.android.fragments.qwvf

import android.app.Activity
import android.view.View
import android.widget.Button
import com.caldavia.android.R
import com.caldavia.android.model.QHost
import com.caldavia.android.util.HandlerTimer
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QUtil

class DevTimer(
        private val webViewController: QWebViewController,
        a: Activity?,
        v: View?) {
    private val isDevelopment = !QHost.isProductionInstance()
    private var handleTimer: HandlerTimer? = null
    private var timerRunning = false
    private var loadingResetInstanceButton: Button? = null

    fun startTimer() {
        if (!isDevelopment || timerRunning) {
            return
        }
        // Only a page that is loading right now is timed, so a call made in any other state is
        // ignored rather than queued.
        if (webViewController.loadingState != LoadingState.LOADING) {
            return
        }

        timerRunning = true
        handleTimer?.start()
    }

    fun stopTimer() {
        if (!isDevelopment || !timerRunning) {
            return
        }
        timerRunning = false
        // The button is hidden as well as the timer stopped, so a button revealed during one slow
        // load does not stay up on the next page.
        loadingResetInstanceButton?.visibility = View.GONE
        handleTimer?.stop()
    }

    companion object {
        private val TAG = QUtil.makeTagName(DevTimer::class.java)
    }

    init {
        if (isDevelopment && a != null) {
            // If the layout has no such button, handleTimer stays null; start and stop then only
            // flip timerRunning.
            loadingResetInstanceButton = v?.findViewById(R.id.loading_reset_instance_button)
            loadingResetInstanceButton?.let { button ->
                button.setOnClickListener(ResetInstanceButtonListener(a))

                val runnable: Runnable = object : QRunnable(TAG) {
                    public override fun tryRun() {
                        button.visibility = View.VISIBLE
                    }
                }

                // The delay is 10 * 1000 = 10000, the same units as the millisecond timeout
                // JsWaitTimer reads from its "Ms" setting.
                handleTimer = HandlerTimer(runnable, 10 * 1000, false)
            }
        }
    }
}
