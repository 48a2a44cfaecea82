/*
 * Receives the broadcasts sent when the user clears push notifications. It reports the cleared
 * pnid or pnids to the backend through NotificationsUtils, then cancels the system notification
 * keyed by the push id. A single pnid cancels only once no non-summary notifications remain for
 * that push id, while a list of pnids always cancels it.
 */
package com.caldavia.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.caldavia.android.util.NotificationsUtils

class NotificationBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Get the push notification id
        if (intent == null || context == null) {
            return
        }
        val pushNotifId = intent.getIntExtra("push_id_intent", 0)
        // Get the pnid from the intent extra.
        if (intent.hasExtra("pnid_clear")) {
            val pnid = intent.getStringExtra("pnid_clear")
            NotificationsUtils.markPushNotification(
                pnid, NotificationsUtils.NotifState.CLEARED
            )
            // Cancels only when the active count is zero, so the notification for this push id
            // stays while other entries under it are still shown.
            if (NotificationsUtils.getActiveNonSummaryNotifs(pushNotifId) == 0) {
                cancelPush(pushNotifId, context)
            }
        }
        if (intent.hasExtra("multi_pnids_clear")) {
            // Get the associated pnids and mark them as cleared.
            val pnids = intent
                .getStringArrayListExtra("multi_pnids_clear")
            NotificationsUtils.markPushNotifications(
                pnids, NotificationsUtils.NotifState.AGGREGATED_CLEARED, null
            )
            // An aggregated clear cancels unconditionally, without the active-count check used
            // above.
            cancelPush(pushNotifId, context)
        }
    }

    private fun cancelPush(pushId: Int, context: Context) {
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(pushId)
    }
}
