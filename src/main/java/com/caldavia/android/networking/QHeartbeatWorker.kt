/*
 * Sends a background heartbeat log that reports whether the user allows notifications.
 * scheduleHeartbeat waits 30 seconds on a handler, then scheduleHeartbeatInner sends one heartbeat
 * at once and enqueues a unique daily job that needs a connected network. WorkManager later runs
 * doWork, which sends another heartbeat through the same private method. performHeartbeat builds
 * the log object and marks the call as offline when NetworkMonitor reports no connection. Its
 * success and error callbacks only write to the log, so nothing is returned to callers.
 */
package com.caldavia.android.networking

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.caldavia.android.Quora
import com.caldavia.android.logging.API
import com.caldavia.android.logging.QLogTools
import com.caldavia.android.util.QHandler
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QUtil
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

class QHeartbeatWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    /**
     * Always returns success because performHeartbeat gives no result; a failed send is only
     * logged and the job is not retried.
     */
    override fun doWork(): Result {
        QLog.i(TAG, "doWork")
        performHeartbeat()
        return Result.success()
    }

    companion object {
        private const val PUSH_NOTIFS_ENABLED = "push_notifications_enabled"
        internal val TAG = QUtil.makeTagName(QHeartbeatWorker::class.java)

        fun scheduleHeartbeat(context: Context?) {
            // With a null context nothing is scheduled and no heartbeat is sent.
            if (context == null) return
            // The runnable keeps the context until it runs 30000 ms later.
            QHandler(TAG).postDelayed(
                object : QRunnable(TAG) {
                    override fun tryRun() {
                        scheduleHeartbeatInner(context)
                    }
                },
                30000L
            )
        }

        fun scheduleHeartbeatInner(context: Context) {
            QLog.i(TAG, "scheduleHeartbeat")
            // A heartbeat is sent right away on every call, even when the periodic job already
            // exists.
            performHeartbeat()
            // The daily job only runs while a network connection is available.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // One-time init background periodic task to run once a day
            val heartbeatWorkRequest =
                PeriodicWorkRequest.Builder(QHeartbeatWorker::class.java, 1, TimeUnit.DAYS)
                    .setConstraints(constraints)
                    .build()
            // TAG is the unique work name; KEEP drops the new request if work with that name
            // already exists, so repeated calls do not restart the daily schedule.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    TAG,
                    ExistingPeriodicWorkPolicy.KEEP,
                    heartbeatWorkRequest
                )
            QLog.i(TAG, "done scheduleHeartbeat")
        }

        private fun performHeartbeat() {
            val logObject = QJSONObject()
            // Uses the app-wide context rather than the worker's; if it is null, nothing is sent.
            val context = Quora.getContext() ?: return

            // check if push notifications has been enabled
            val notificationManagerCompat = NotificationManagerCompat.from(context)
            val areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled()
            logObject.put("action", "log_background_fetch")
            logObject.put(PUSH_NOTIFS_ENABLED, areNotificationsEnabled)
            // Also true when NetworkMonitor was never started, since isConnected is then false.
            val isOfflineTest = !NetworkMonitor.getInstance().isConnected
            QLogTools.log(API.LOG_BACKGROUND_FETCH,
                logObject,
                isOfflineTest,
                { response: JSONObject ->
                    try {
                        // getString throws JSONException when result is missing, which is caught
                        // below; any value other than success is logged as an error with the
                        // response's code.
                        if ("success" == response.getString("result")) {
                            // Reads back the flag stored above, so the message matches what was
                            // sent.
                            val enabled =
                                if (logObject.optBoolean(PUSH_NOTIFS_ENABLED)) "enabled." else "not enabled."
                            QLog.i(TAG, "Sent a heartbeat. Push notification is $enabled")
                        } else {
                            val message =
                                "There's an error trying to send a heartbeat: " + response.optString(
                                    "code"
                                )
                            QLog.e(TAG, message, Throwable(message))
                        }
                    } catch (jsonException: JSONException) {
                        QLog.e(TAG, jsonException)
                    }
                },
                {
                    // Error callback of the log call; the message states whether the device is
                    // connected at the time of the failure.
                    QLog.e(
                        TAG, Exception(
                            "API error in sending a heartbeat. " + if (NetworkMonitor.getInstance().isConnected) {
                                "Connected"
                            } else {
                                "Not connected"
                            } + " to the network."
                        )
                    )
                })
        }
    }
}
