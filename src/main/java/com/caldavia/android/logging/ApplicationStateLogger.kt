/*
 * Tracks whether the app is in the foreground and logs one product monitor event per real change
 * of state. Repeated foreground or background calls log nothing.
 */
package com.caldavia.android.logging

import com.caldavia.android.logging.product_monitor.QProductMonitor

/**
 * Logs PM events when app is foregrounded / backgrounded.
 */
object ApplicationStateLogger {
    var isForeground = false
        private set

    fun onAppForegrounded() {
        if (!isForeground) {
            QProductMonitor.logMobileAppForeground()
        }
        isForeground = true
    }

    fun onAppBackgrounded() {
        if (isForeground) {
            QProductMonitor.logMobileAppBackground()
        }
        isForeground = false
    }
}
