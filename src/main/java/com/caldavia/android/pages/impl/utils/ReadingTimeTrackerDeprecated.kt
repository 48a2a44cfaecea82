package com.caldavia.android.pages.impl.utils

import androidx.annotation.IntDef
import com.caldavia.android.logging.API
import com.caldavia.android.logging.QLogTools
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * Tracks reading time of modals. This class has no knowledge of the site-specific mechanisms for
 * triggering log events, and must be manually notified.
 */
object ReadingTimeTrackerDeprecated {
    private val TAG = QUtil.makeTagName(ReadingTimeTrackerDeprecated::class.java)
    private const val MODAL_SESSION_KEY = "modalSession"
    @MODAL_STATE
    private var modalState = NOT_OPEN
    private var isFirstActivity = true
    private var curViewStartMs: Long = 0
    private var feedModalTotalViewTimeMs: Long = 0
    private var clickThroughTotalViewTimeMs: Long = 0
    private var modalInitialOpenMs: Long = 0
    private var curModalData: String? = null
    private var curModalSubdomain = "www"

    const val NOT_OPEN = 0
    const val FEED_MODAL = 1
    const val CLICK_THROUGH = 2

    @IntDef(NOT_OPEN, FEED_MODAL, CLICK_THROUGH)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class MODAL_STATE

    private fun reset() {
        modalState = NOT_OPEN
        // -1 marks that no view interval is running.
        curViewStartMs = -1
        clickThroughTotalViewTimeMs = 0
        feedModalTotalViewTimeMs = 0
        modalInitialOpenMs = -1
        curModalData = null
    }

    /**
     * Callback for when a modal becomes visible. Starts active time counting and intent to log.
     *
     * @param modalData The string information about the modal being logged, which gets passed
     * through the log infrastructure verbatim
     */
    @JvmStatic
    fun startLogging(modalData: String?, subdomain: String) {
        // A session exists exactly while curModalData is non-null, so null or empty data starts
        // nothing.
        if (modalData == null || modalData.isEmpty()) return
        if (isInLoggingSession) {
            QLog.w(TAG, "Modal Logging Error",
                    Exception("Tried to log modal open while modal is already open"))
            return
        }
        modalState = FEED_MODAL
        modalInitialOpenMs = System.currentTimeMillis()
        curModalData = modalData
        curModalSubdomain = subdomain
        startTimer()
    }

    /**
     * Callback for when the modal is closed. Stops the timer and logs the session.
     */
    @JvmStatic
    fun onModalClosed() {
        if (isInLoggingSession) {
            stopTimer()
            // The timer is stopped first so the running interval is counted in the totals. reset()
            // then clears curModalData, which ends the session.
            enqueLog(serializeModalSession())
            clearSessionOnDisk()
            reset()
        }
    }

    /**
     * Callback for when the user returns to the feed modal from the destination.
     */
    @JvmStatic
    fun onModalReturn() {
        // Time spent on the destination goes to the click-through total before feed modal timing
        // resumes.
        if (modalState == CLICK_THROUGH) {
            stopTimer()
            modalState = FEED_MODAL
            startTimer()
        }
    }

    /**
     * Callback for when the user clicks through the modal. Stops active time counting
     * for feed modal, and starts timer for click through modal.
     */
    fun onModalClickThrough() {
        if (modalState == FEED_MODAL) {
            stopTimer()
            modalState = CLICK_THROUGH
            startTimer()
        }
    }

    private fun stopTimer() {
        // Example: started at 1000 and stopped at 4500 adds 3500 ms to the total of the current
        // state.
        if (curViewStartMs == -1L) return
        val viewTime = System.currentTimeMillis() - curViewStartMs
        if (modalState == FEED_MODAL) {
            feedModalTotalViewTimeMs += viewTime
        } else if (modalState == CLICK_THROUGH) {
            clickThroughTotalViewTimeMs += viewTime
        }
        curViewStartMs = -1
    }

    private fun startTimer() {
        curViewStartMs = System.currentTimeMillis()
    }

    /**
     * Callback for when the app goes into the background. Stops the timer and saves the session
     * to disk.
     */
    @JvmStatic
    fun onAppBackgrounded() {
        if (isInLoggingSession) {
            stopTimer()
            // The interval up to backgrounding is counted before saving, so close_timestamp in the
            // saved copy is the background time.
            saveSessionToDisk()
        }
    }

    /**
     * Callback for when the app gets foregrounded. Resumes the timer.
     */
    @JvmStatic
    fun onAppForegrounded() {
        if (isInLoggingSession) {
            startTimer()
            // The session continues in memory, so the disk copy is dropped to avoid logging it
            // twice.
            clearSessionOnDisk()
        }
    }

    /**
     * Callback for when the first activity gets started. In which case, send an event for a
     * past session if it exists
     */
    @JvmStatic
    fun onActivityStarted() {
        // Only the first call in this process reads the disk. A session saved at backgrounding and
        // never cleared by onAppForegrounded is logged once here.
        if (isFirstActivity) {
            val sessionFromDisk = sessionFromDisk
            sessionFromDisk?.apply {
                enqueLog(this)
            }
            isFirstActivity = false
        }
    }

    private fun saveSessionToDisk() {
        val jsonObj = serializeModalSession() ?: return
        QKeyValueStore.setJSONObject(MODAL_SESSION_KEY, jsonObj)
    }

    private fun clearSessionOnDisk() {
        QKeyValueStore.remove(MODAL_SESSION_KEY)
    }

    private val sessionFromDisk: JSONObject?
        get() {
            val sessionObj = QKeyValueStore.getJSONObject(MODAL_SESSION_KEY)
            if (sessionObj != null) {
                // Reading removes the stored session, so it can be logged at most once.
                clearSessionOnDisk()
            }
            return sessionObj
        }

    private fun enqueLog(data: JSONObject?) {
        if (data == null) return
        QLogTools.log(API.LOG_READING_TIME, data, true)
    }

    private fun serializeModalSession(): JSONObject? {
        try {
            return JSONObject().apply {
                put("passed_data", curModalData)
                put("modal_visible_time", feedModalTotalViewTimeMs)
                put("click_through_visible_time", clickThroughTotalViewTimeMs)
                put("open_timestamp", modalInitialOpenMs)
                put("close_timestamp", System.currentTimeMillis())
                put("subdomain", curModalSubdomain)
            }
        } catch (e: JSONException) {
            QLog.e(TAG, e.message, e)
        }
        // Reached only on JSONException; enqueLog and saveSessionToDisk skip a null result.
        return null
    }

    private val isInLoggingSession: Boolean
        get() = curModalData != null
}
