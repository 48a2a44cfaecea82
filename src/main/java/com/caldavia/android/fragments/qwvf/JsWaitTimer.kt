/*
 * Moves the controller into the JS_TIMEOUT state when a timer fires after a wait for the
 * JavaScript side. The wait length comes from the key-value store, so it can be changed without
 * code edits. The companion registers a default of "20000" before any instance reads the key.
 * startTimer arms the timer and stopTimer cancels it if it was started.
 */
package com.caldavia.android.fragments.qwvf

import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.util.HandlerTimer
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QUtil

/**
 * Moves the controller to the JS_TIMEOUT state if waiting for the JavaScript side times out.
 */
class JsWaitTimer(private val webViewController: QWebViewController) {
    private val postNetworkTimer: HandlerTimer
    private var timerRunning = false

    fun startTimer() {
        timerRunning = true
        postNetworkTimer.start()
    }

    fun stopTimer() {
        if (timerRunning) {
            postNetworkTimer.stop()
        }
    }

    companion object {
        private val TAG = QUtil.makeTagName(JsWaitTimer::class.java)
        const val POST_NETWORK_TIMEOUT_MS_KEY = "postNetworkTimeoutMs"

        init {
            QKeyValueStore.registerStringDefault(POST_NETWORK_TIMEOUT_MS_KEY, "20000")
        }
    }

    init {
        val str = QKeyValueStore.getString(POST_NETWORK_TIMEOUT_MS_KEY)
        // A missing value gives a timeout of 0. A non-numeric string makes Integer.valueOf throw
        // while the timer is being built.
        val postNetworkTimeoutMs = if (str != null) Integer.valueOf(str) else 0

        val runnable: Runnable = object : QRunnable(TAG) {
            public override fun tryRun() {
                // LoadingState lists only JS_WAIT as a legal previous state for JS_TIMEOUT.
                webViewController.loadingState = LoadingState.JS_TIMEOUT
            }
        }

        postNetworkTimer = HandlerTimer(runnable, postNetworkTimeoutMs, false)
    }
}
