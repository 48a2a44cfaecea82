/*
 * Measures how long a feed modal stays visible and logs it as reading time. A session runs from
 * startLogging to onModalClosed, and curModalData being non-null marks it active. Visible time is
 * summed only while the app is in the foreground. Backgrounding stops the timer and persists the
 * session, and foregrounding resumes it and deletes the saved copy. If the process ends while
 * backgrounded, the first activity start of the next process logs the saved session once.
 */
package com.caldavia.android.logging

import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

object ReadingTimeTracker {

    private const val MODAL_SESSION_KEY = "modalSession"
    private val TAG = QUtil.makeTagName(ReadingTimeTracker::class.java)
    private var curModalSubdomain: String = "www"
    /**
     * Held weakly so the tracker does not keep the controller alive; once collected, get() returns
     * null.
     */
    private var logInitiatorController: WeakReference<QWebViewController> = WeakReference(null)
    /**
     * Uses -1 for "timer not running", which stopTimer checks before adding time.
     */
    private var curViewStartMs: Long = 0
    private var feedModalTotalViewTimeMs: Long = 0
    private var modalInitialOpenMs: Long = 0
    private var curModalData: String? = null
    /**
     * Process-wide flag, so the disk check in onActivityStarted runs once per process.
     */
    private var isFirstActivity = true

    private fun reset() {
        logInitiatorController = WeakReference(null)
        curViewStartMs = -1
        feedModalTotalViewTimeMs = 0
        modalInitialOpenMs = -1
        curModalData = null
    }

    fun startLogging(modalData: String?, subdomain: String, initiator: QWebViewController?) {
        if (modalData == null || modalData.isEmpty() || initiator == null) {
            QLog.e(TAG, "Invalid reading time logging request. Data $modalData, initiator $initiator")
            return
        }

        // A new session replaces the old one without logging it; only an error line records the
        // lost session.
        if (isInLoggingSession()) {
            QLog.e(TAG, "Overriding reading time, previous ${logInitiatorController.get()?.url}," +
                    " current ${initiator.url}")
        }

        logInitiatorController = WeakReference(initiator)
        modalInitialOpenMs = System.currentTimeMillis()
        curModalData = modalData
        curModalSubdomain = subdomain
        startTimer()
    }

    fun onModalClosed(modalParentController: QWebViewController?) {
        // Only the controller that started the session can end it, so a different modal closing
        // leaves the timer running.
        if (isInLoggingSession() && modalParentController == logInitiatorController.get()) {
            stopTimer()
            // Example: open at 10000, background at 13000 (3000 ms), foreground at 50000, close at
            // 52000 gives modal_visible_time 5000.
            enqueLog(serializeModalSession())
            clearSessionOnDisk()
            reset()
        }
    }

    private fun stopTimer() {
        if (curViewStartMs == -1L) return
        // Only the stretch since the last startTimer is added, so repeated foreground/background
        // cycles accumulate.
        val viewTime = System.currentTimeMillis() - curViewStartMs
        feedModalTotalViewTimeMs += viewTime
        curViewStartMs = -1
    }

    private fun startTimer() {
        curViewStartMs = System.currentTimeMillis()
    }

    fun onAppBackgrounded() {
        if (isInLoggingSession()) {
            stopTimer()
            // The close timestamp written here is the background time, which is what a later
            // process will report.
            saveSessionToDisk()
        }
    }

    fun onAppForegrounded() {
        if (isInLoggingSession()) {
            startTimer()
            clearSessionOnDisk()
        }
    }

    fun onActivityStarted() {
        if (isFirstActivity) {
            getSessionFromDisk()?.let {
                enqueLog(it)
            }
            isFirstActivity = false
        }
    }

    private fun saveSessionToDisk() {
        val session = serializeModalSession() ?: return
        QKeyValueStore.setJSONObject(MODAL_SESSION_KEY, session)
    }

    private fun clearSessionOnDisk() =
        QKeyValueStore.remove(MODAL_SESSION_KEY)

    private fun getSessionFromDisk(): JSONObject? {
        val value = QKeyValueStore.getJSONObject(MODAL_SESSION_KEY)
        if (value != null) {
            // Removed on read so the saved session is logged at most once.
            clearSessionOnDisk()
        }
        return value
    }

    private fun enqueLog(data: JSONObject?) {
        QLogTools.log(API.LOG_READING_TIME, data ?: JSONObject(), true)
    }

    private fun serializeModalSession(): JSONObject? {
        return try {
            val data = JSONObject()
            data.put("passed_data", curModalData)
            data.put("modal_visible_time", feedModalTotalViewTimeMs)
            data.put("open_timestamp", modalInitialOpenMs)
            data.put("close_timestamp", System.currentTimeMillis())
            data.put("subdomain", curModalSubdomain)
            // Click-through time is not tracked, so it is always reported as 0.
            data.put("click_through_visible_time", 0)
            return data
        } catch (ex: JSONException) {
            QLog.e(TAG, ex.message, ex)
            return null
        }
    }

    private fun isInLoggingSession(): Boolean = curModalData != null
}
