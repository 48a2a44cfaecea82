/*
 * Shows toasts built from JSON one at a time through a single shared instance. A toast marked
 * "queued" waits at the back; any other dismisses the current toast and goes to the front.
 * toastHidden frees the slot and shows the next one. Queue and showing state are changed under
 * TOAST_LOCK.
 */
package com.caldavia.android.managers

import android.view.View

import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.model.QToast
import com.caldavia.android.util.QUtil

import java.util.Deque
import java.util.LinkedList

import org.json.JSONObject

class QToastManager private constructor() {
    private var isToastShowing = false
    private var currentToast: QToast? = null

    fun showToastFromJSONData(
        data: JSONObject,
        webViewController: QWebViewController
    ) {
        val queue = data.optBoolean("queued", false)

        val newToast = QToast(data, webViewController)

        // The new toast goes to the front, so it is shown next once the current one reports
        // toastHidden.
        if (!queue) {
            dismissCurrentToast()
        }

        enqueueToast(newToast, queue)
        showNextToast()
    }

    private fun enqueueToast(toast: QToast, atBack: Boolean) {
        synchronized(TOAST_LOCK) {
            if (!atBack) {
                toastQueue.addFirst(toast)
            } else {
                toastQueue.addLast(toast)
            }
        }
    }

    private fun clearToastQueue() {
        synchronized(TOAST_LOCK) { toastQueue.clear() }
    }

    /**
     * Takes the next toast only when none is showing; show() is called outside the lock.
     */
    private fun showNextToast() {
        synchronized(TOAST_LOCK) {
            // If a toast is already showing, postpone display
            if (isToastShowing) {
                return
            }
            currentToast = toastQueue.poll()
            if (currentToast == null) {
                return
            }
            isToastShowing = true
        }
        currentToast?.show()
    }

    private fun dismissCurrentToast() {
        currentToast?.dismiss()
    }

    /**
     * Drops every pending toast; a persistent current toast is copied onto newContainer and placed
     * at the front so it reappears once the current one is dismissed.
     */
    fun updateToastQueue(
        newContainer: View?, webViewForJs: QBaseFragment?
    ) {
        clearToastQueue()
        if (currentToast != null && currentToast!!.isPersistent) {
            val backupJSController = webViewForJs?.webViewController
            if (backupJSController != null) {
                val newToast =
                    QToast(
                        currentToast!!,
                        newContainer,
                        backupJSController
                    )
                enqueueToast(newToast, false)
            }
        }
        dismissCurrentToast()
    }

    fun toastHidden() {
        synchronized(TOAST_LOCK) {
            currentToast = null
            isToastShowing = false
        }
        showNextToast()
    }

    companion object {
        val TAG =
            QUtil.makeTagName(
                QToastManager::class.java
            )
        private const val TOAST_LOCK = "TOAST_LOCK"
        private var toastManagerInstance: QToastManager? = null
        /**
         * Kept in the companion, so the queue is shared by every caller of getToastManager.
         */
        private var toastQueue: Deque<QToast> = LinkedList()

        @Synchronized
        fun getToastManager(): QToastManager {
            if (toastManagerInstance == null) {
                toastManagerInstance =
                    QToastManager()
            }
            return toastManagerInstance!!
        }
    }
}
