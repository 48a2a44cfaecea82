package com.caldavia.android.logging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives ACTION_BATTERY_CHANGED once logChargingStatusChanged has registered it, and logs each
 * change of the charging state.
 */
class ChargingUpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_BATTERY_CHANGED == intent.action) {
            logFromIntent(intent)
        }
    }

    /**
     * Also the lock that logChargingStatusChanged holds while it reads and sets the flag.
     */
    companion object {
        var registeredReceiver = false
    }
}
