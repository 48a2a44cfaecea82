package com.caldavia.android

import android.app.IntentService
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.caldavia.android.networking.QNetworkCalls
import com.caldavia.android.util.NotificationsUtils
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * Service used to handle notification actions: calls the action API if requested and clears the
 * notification.
 */
class NotifActionService : IntentService(TAG) {

    /**
     * Runs on the IntentService worker thread. The action API call is started before any
     * notification is cancelled.
     */
    override fun onHandleIntent(intent: Intent?) {
        val extras = intent?.extras
        val systemNotifId = extras?.getInt("system_notif_id")

        if (ACTION_CALL_API == intent?.action) {
            val actionData = extras?.getString(MESSAGE_DATA)
            callApiWrapper(actionData)
        }

        val tempManager = getSystemService(Context.NOTIFICATION_SERVICE)
        val notificationManager = if (tempManager is NotificationManager) {
            tempManager
        } else {
            null
        }
        if (notificationManager == null) {
            return
        }
        synchronized(notificationManager) {
            // The push_id_intent notification is cancelled only when exactly one non-summary
            // notification is active for it.
            if (extras != null && extras.containsKey("push_id_intent")) {
                val pushNotifId = extras.getInt("push_id_intent", 0)
                if (NotificationsUtils.getActiveNonSummaryNotifs(pushNotifId) == 1) {
                    notificationManager.cancel(pushNotifId)
                }
            }
            // Cancel the system notification.
            if (systemNotifId != null) {
                notificationManager.cancel(systemNotifId)
            }
            (notificationManager as java.lang.Object).notify()
            NotificationsUtils.resetNotification()
        }
    }

    /**
     * Null or malformed action data is logged and no call is made. Otherwise the data is sent with
     * action set to handle_push_notif_action.
     */
    private fun callApiWrapper(actionData: String?) {

        val obj: QJSONObject
        try {
            obj = QJSONObject(actionData)
        } catch (e: JSONException) {
            QLog.e(TAG, "JSONException:", e)
            return
        }

        obj.put("action", "handle_push_notif_action")
        QNetworkCalls.callApi(obj, object : QNetworkCalls.QApiCallback {
            override fun onFinish(data: JSONObject) {
                QLog.i(TAG, "Successful api call from notification action.")
            }

            override fun onFailure() {
                QLog.e(TAG, "There was a problem making an api call (it might not exist yet).")
            }
        })

    }

    companion object {
        val TAG = QUtil.makeTagName(NotifActionService::class.java)

        /**
         * Intent action for sending the notification message data to the backend to handle a
         * notification action.
         */
        const val ACTION_CALL_API = "com.caldavia.android.CALL_API"

        /**
         * Message data which is sent in the push notification. The field should represent a JSON
         * object, which will be sent to a notification endpoint for backend to parse.
         */
        const val MESSAGE_DATA = "message_data"
    }

}
