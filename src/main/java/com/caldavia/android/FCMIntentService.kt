package com.caldavia.android

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.TransactionTooLargeException
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.caldavia.android.controls.login.LoginManager
import com.caldavia.android.model.QNotification
import com.caldavia.android.networking.QNetworkCalls
import com.caldavia.android.util.NotificationsUtils
import com.caldavia.android.util.QHandler
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QUtil
import org.json.JSONObject
import java.util.HashMap

/**
 * Handles incoming FCM push messages. In summary, the following will happen:
 *
 * 1. Silent pushes are logged to the backend and retractions cancel the matching notification.
 * 2. The Samsung homescreen badge is updated if the push carries a badge count.
 * 3. For notification pushes, the pnid is marked as received and the system notification is
 *    generated if the user is logged in.
 *
 */
class FCMIntentService : FirebaseMessagingService() {

    /**
     * Shared helpers; they are used both by instances of this service and from outside without an
     * instance.
     */
    companion object {
        val TAG: String = QUtil.makeTagName(FCMIntentService::class.java)

        /**
         * Returns defaultValue when extra is null or not an integer. Only the unparsable case is
         * logged, e.g. "7" gives 7 and "abc" gives defaultValue plus a log.
         */
        fun parseInteger(extra: String?, defaultValue: Int): Int {
            if (extra == null) {
                return defaultValue
            }
            var returnVal: Int = defaultValue
            try {
                returnVal = extra.toInt()
            } catch (e: NumberFormatException) {
                QLog.fatal(TAG, e)
            }

            return returnVal
        }

        /**
         * Same as parseInteger, but first looks up key. A missing key is logged only when
         * logOnFailure is true.
         */
        private fun getIntegerOrLog(
            extras: Map<String, String>,
            key: String,
            defaultValue: Int,
            logOnFailure: Boolean = true
        ): Int {
            val value = extras[key]
            var returnVal = defaultValue
            if (value == null) {
                if (logOnFailure) {
                    QLog.e(TAG, Exception("No value for key $key in map $extras"))
                }
            } else {
                returnVal = parseInteger(value, defaultValue)
            }

            return returnVal
        }

        /**
         * Checks if the google play services are available on the device
         */
        private fun isPlayServicesSupported(activity: Activity): Boolean {
            try {
                val api = GoogleApiAvailability.getInstance()
                val errorCode = api.isGooglePlayServicesAvailable(activity)
                if (errorCode != ConnectionResult.SUCCESS) {
                    api.makeGooglePlayServicesAvailable(activity)
                    return false
                }
                return true
            } catch (e: Exception) {
                QLog.w(TAG, "Play services not supported on device.", e)
            }

            return false
        }

        /**
         * Registers the push notification token with the backend
         */
        fun registerPushNotifToken(activity: Activity) {
            if (!isPlayServicesSupported(activity)) return

            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    val regId = task.result
                    NotificationsUtils.sendRegistrationIdToBackend(
                        regId,
                        getBackgroundDataStatus(activity)
                    )
                } else {
                    QLog.w(TAG, "getInstanceId failed", task.exception)
                }
            }
        }

        /**
         * Parse the status of background data
         */
        fun getBackgroundDataStatus(context: Context): String {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return parseBackgroundDataStatus(cm.restrictBackgroundStatus)
        }

        /**
         * Helper method to check if the message is a notification retraction. Retracts a push
         * notification with a given collapseId. Return true if the message is a retraction.
         */
        private fun handleRetraction(extras: Map<String, String>): Boolean {
            val collapseId = QNotification.getIntegerIdentifier("delete_collapse_id", extras)

            if (collapseId == 0) return false
            NotificationsUtils.cancelNotification(collapseId)
            return true
        }

        /**
         * Parse the background data restriction level into an enabled/disabled state.
         */
        private fun parseBackgroundDataStatus(status: Int): String {
            return when (status) {
                // Restriction disabled means background data is enabled, and vice versa.
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> "enabled"
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> "disabled"
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> "whitelisted"
                else -> "unavailable"
            }
        }
    }

    /**
     * Called when FCM issues a token, including on rotation. The token is re-sent with the current
     * background data status.
     */
    override fun onNewToken(token: String) {
        QLog.d(TAG, "Device registered: regId = $token")
        NotificationsUtils.sendRegistrationIdToBackend(token, getBackgroundDataStatus(applicationContext))
    }


    // Get the extras associated with the push notification, replacing null values with empty
    // strings.
    private fun getExtras(message: RemoteMessage): Map<String, String> {
        val extras = HashMap<String, String>()
        // Entries with a null key are dropped and null values become "", so later lookups never
        // yield a null value for a present key.
        message.data.entries.forEach { (key, value) ->
            key?.let {
                var valueCopy = value
                if (valueCopy == null) {
                    valueCopy = ""
                }
                extras[key] = valueCopy
            }
        }

        return extras
    }

    /**
     * Called when a message is received to log silent pushes, handle retractions and badges, and
     * update notifications.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val from = message.from
        val extras = getExtras(message)
        QLog.i(TAG, "from: $from, extras: $extras")
        // An empty payload has nothing to act on.
        if (extras.isEmpty()) {
            return
        }

        // Log that we received a silent notification
        if (QUtil.containsKey(extras, "silent") && parseInteger(extras["silent"], 0) == 1) {
            val body = QJSONObject()
            body.put("action", "log_silent_push_notif")
            QNetworkCalls.callApi(body, object : QNetworkCalls.QApiCallback {
                override fun onFinish(data: JSONObject) {
                    QLog.i(TAG, "Responded to a silent notification")
                }

                override fun onFailure() {
                    QLog.e(TAG, Exception("Failed to respond to a silent notification"))
                }
            })
            return
        }

        // A retraction ends handling, so it never updates the badge or shows a notification.
        if (handleRetraction(extras)) return

        // This handles setting the badge count for devices running Samsung OS.
        val badge = "badge"
        // dont_badge_samsung suppresses the badge even when a count is present. An unparsable
        // count is passed on as -1.
        if (QUtil.containsKey(extras, badge) && !QUtil.containsKey(extras, "dont_badge_samsung")) {
            QUtil.setSamsungHomescreenBadge(this, parseInteger(extras[badge], -1))
        }

        // Update notifications for push and inbox messages
        val qmsgType = extras["qmsg_type"]
        if ("push_notif" == qmsgType || "inbox_msg" == qmsgType) {
            updateNotifications(extras)
        }
    }

    /**
     * Called when pending messages have been deleted on the server.
     */
    override fun onDeletedMessages() {
        QLog.i(TAG, "Received deleted messages notification")
    }

    override fun onSendError(msgId: String, exception: Exception) {
        QLog.e(TAG, "Received error: ", exception)
    }

    /**
     * Marks the push notification as received and generates the system notification if the user
     * is logged in. For aggregated pushes it also updates the notification state on the main
     * thread.
     */
    private fun updateNotifications(extras: Map<String, String>) {
        val alert = extras["alert"]
        val type = extras["qmsg_type"]
        // push_type 1 marks an aggregated push. A missing push_type or push_id is logged and read
        // as 0.
        val pushType = getIntegerOrLog(extras, "push_type", 0)
        val pnid = extras["pnid"]
        val pushId = getIntegerOrLog(extras, "push_id", 0)
        val summaryArgCount =
            getIntegerOrLog(extras, "summary-arg-count", 1, false)
        var summaryArg: String? = null
        if (QUtil.containsKey(extras, "summary-arg")) {
            summaryArg = extras["summary-arg"]
        }
        val url = extras["url"]

        val uri: Uri? = if (url != null) Uri.parse(url) else null

        val contentTitle = extras["content_title"] ?: ""
        var snid = ""
        var tiid = ""

        // __snid3__ and __tiids__ are read from the url query. Each stays "" when the url or the
        // parameter is absent.
        if (url != null && uri != null) {
            snid = uri.getQueryParameter("__snid3__") ?: ""
            tiid = uri.getQueryParameter("__tiids__") ?: ""
        }

        // Marked received even when no notification is shown, e.g. when logged out or when the
        // alert is empty.
        NotificationsUtils.markPushNotification(
            pnid,
            NotificationsUtils.NotifState.RECEIVED
        )

        if (LoginManager.isProbablyLoggedIn() && alert != null && alert.isNotEmpty()) {
            generateNotification(extras, pushType)
        }
        // The aggregated state is updated on the main thread whether or not the user is logged in.
        if (pushType == 1 && alert != null && alert.isNotEmpty()) {
            val message = Looper.getMainLooper()
            val handler = QHandler(TAG, message)
            handler.post(object : QRunnable(TAG) {
                override fun tryRun() {
                    NotificationsUtils.updateNotificationState(
                        pushId,
                        alert,
                        type,
                        pnid,
                        contentTitle,
                        summaryArgCount,
                        summaryArg,
                        snid,
                        tiid
                    )
                }
            })
        }
    }

    /**
     * Creates a notification based on the extras that were receieved in onMessageReceived. If
     * this is a notification that accepts aggregation we will create both an aggregated (group)
     * and individual (non-group) notification.
     */
    private fun generateNotification(extras: Map<String, String>, pushType: Int) {
        // Channels must exist before notifying, or the notification is not shown on newer Android
        // versions.
        NotificationsUtils.createNotificationChannels(this)
        val notificationManager = NotificationManagerCompat.from(this)
        // For aggregated pushes, also create the grouped notification.
        if (pushType == 1) {
            // For aggregated pushes the grouped notification is posted before the individual one.
            generateNotifInner(extras, notificationManager, true)
        }
        generateNotifInner(extras, notificationManager, false)
    }

    /**
     * Create and show a single notification.
     */
    private fun generateNotifInner(
        extras: Map<String, String>,
        notificationManager: NotificationManagerCompat,
        makeGrouped: Boolean
    ) {
        val qNotification = QNotification(this, extras, makeGrouped)

        try {
            val notification = qNotification.getBuilder().build()
            notificationManager.notify(qNotification.notificationId, notification)
        } catch (e: RuntimeException) {
            // Log instead of crashing.
            QLog.e(TAG, e)
        } catch (e: TransactionTooLargeException) {
            // Log instead of crashing.
            QLog.e(TAG, e)
        }

    }
}
