/*
 * Watches a web page load and, depending on a wait setting, reloads a stalled page and samples how
 * the load went. The owner sets the wait with setWaitDurationSeconds, passes progress to
 * updateProgress and calls startMonitoring. startMonitoring resets the counters and starts a poll
 * every second on a handler; stopMonitoring ends the chain at its next tick. Each poll compares
 * the latest reported progress with the last checked value. New progress resets the stall count, a
 * stall as long as the wait reloads the page, and when reloads run out the monitor only counts
 * time. Reaching 100 or 30 seconds ends the chain and may log retry data.
 */
package com.caldavia.android.networking

import android.os.Handler
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.logging.API
import com.caldavia.android.logging.QLogTools
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.util.QHandler
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QUtil
import java.lang.ref.WeakReference
import java.util.Random

/**
 * The controller is held weakly so the monitor does not keep the page alive; a reload is skipped
 * if it is gone.
 */
class QPageLoadMonitor(controllerToMonitor: QWebViewController) {
    private val monitorRunnable: Runnable = object : QRunnable(TAG) {
        override fun tryRun() {
            monitor()
        }
    }
    private val mControllerToMonitor: WeakReference<QWebViewController>
    private var isMonitoring: Boolean
    private var lastReportedProgress: Int = 0
    private var lastCheckedProgress: Int = 0
    /**
     * Reset to 0 by startMonitoring before any poll reads it.
     */
    private var numReloads: Int = 1
    private var numSecondsWaited: Int
    private var maxReloads: Int = 1
    private var mStallingRetryAfterSeconds: Int = 0
    private val handler: Handler
    /**
     * When true, progress is ignored and no reloads happen, so numSecondsWaited counts every
     * second until 100 or the timeout.
     */
    private var loggingOnly: Boolean
    fun startMonitoring() {
        if (isMonitoring) {
            return
        }
        isMonitoring = true
        // A poll still queued from a stopped chain would run beside the new one.
        handler.removeCallbacks(monitorRunnable)
        lastReportedProgress = 0
        lastCheckedProgress = 0
        numReloads = 0
        numSecondsWaited = 0
        monitor()
    }

    private fun monitor() {
        // Checked before isMonitoring, so a poll still queued after stopMonitoring records success
        // if the page reached 100.
        if (lastReportedProgress == 100) {
            isMonitoring = false
            maybeLogRetryData(true)
            return
        } else if (!isMonitoring) {
            // 監控已停止。
            return
        }
        if (!loggingOnly && lastReportedProgress > lastCheckedProgress) {
            lastCheckedProgress = lastReportedProgress
            numSecondsWaited = 0
        } else {
            numSecondsWaited++
            if (numSecondsWaited >= PAGE_LOAD_TIMEOUT_SECONDS) {
                // Example with wait 7 and no progress: a reload at 7 s, another 7 s later, then
                // after 7 more s loggingOnly is set and counting goes on to 30, about 44 s in all.
                maybeLogRetryData(false)
                isMonitoring = false
                return
            } else if (!loggingOnly && numSecondsWaited >= mStallingRetryAfterSeconds) {
                // Cleared so that any progress after a reload counts as new, even if it is below
                // the earlier value.
                lastCheckedProgress = 0
                if (numReloads < maxReloads) {
                    ++numReloads
                    numSecondsWaited = 0
                    val controller = mControllerToMonitor.get()
                    if (controller != null) {
                        controller.reload()
                    }
                } else {
                    loggingOnly = true
                }
            }
        }
        // Reposts the same runnable, so only one poll chain runs per monitor.
        handler.postDelayed(monitorRunnable, MONITOR_CHECK_INTERVAL_SECONDS * 1000L)
    }

    private fun maybeLogRetryData(success: Boolean) {
        // Example: a load done at 3 s with no reloads is not logged; at 7 s or more, or after any
        // reload, it may be.
        if (numSecondsWaited < 7 && numReloads == 0) {
            // 我們並沒有穩定的時間窗，所以要忽略任何更加快速的載入。
            // 假如我們至少有重新再試著載入一次，就持續記錄這次的嘗試。
            return
        }
        val logProbStr = QKeyValueStore.getString(RETRY_LOG_PROB_KEY)
        // A missing value means probability 0; the companion registers 0.15 as the default.
        val logProb = logProbStr?.toFloat() ?: 0f
        // nextFloat is in [0, 1), so with 0.15 about 15 percent of eligible loads are logged.
        if (rand.nextFloat() <= logProb) {
            val data = QJSONObject()
            data.put("timeWaited", numSecondsWaited)
            data.put("success", success)
            // expgroup carries the wait setting, so logs can be grouped by it.
            data.put("expgroup", mStallingRetryAfterSeconds)
            data.put("retries", numReloads)
            QLogTools.log(API.LOG_RETRY_DATA, data, true)
        }
    }

    fun setWaitDurationSeconds(waitDurationSeconds: Int) {
        mStallingRetryAfterSeconds = waitDurationSeconds
        // Example: 0 gives logging only and no reloads, 7 gives two reloads, and any other value
        // such as 5 gives one.
        loggingOnly = waitDurationSeconds == 0
        maxReloads = if (waitDurationSeconds == 0) { //控制組不進行 reloads
            0
        } else if (waitDurationSeconds == 7) {
            // 使用者停滯於 7 秒的變項可以進到 page load timeout 之前，對它進行兩次 reloads 。
            2
        } else {
            // 其他變項則進行指定的一次自動進行重新讀取
            1
        }
    }

    fun stopMonitoring() {
        isMonitoring = false
    }

    /**
     * Only stored here; the next poll reads it.
     */
    fun updateProgress(progress: Int) {
        lastReportedProgress = progress
    }

    companion object {
        private const val PAGE_LOAD_TIMEOUT_SECONDS = 30
        private const val MONITOR_CHECK_INTERVAL_SECONDS = 1
        private const val RETRY_LOG_PROB_KEY = "retry_log_probability"
        private val TAG = QUtil.makeTagName(QPageLoadMonitor::class.java)
        private val rand = Random()

        /**
         * Runs once when the companion is first used, giving the log probability key its default.
         */
        init {
            QKeyValueStore.registerStringDefault(
                RETRY_LOG_PROB_KEY,
                java.lang.Float.toString(0.15f)
            )
        }
    }

    init {
        mControllerToMonitor = WeakReference(controllerToMonitor)
        handler = QHandler(TAG)
        numSecondsWaited = 0
        isMonitoring = false
        // Starts true, so a monitor that never gets setWaitDurationSeconds does not reload.
        loggingOnly = true
    }
}
