package com.caldavia.android.logging

import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import java.util.Random

/**
 * A logger to log events relevant to the current network connection
 */
object QNetworkLogger {
    private val TAG = QUtil.makeTagName(QNetworkLogger::class.java)
    private const val NETWORK_LOG_PROB_KEY = "network_log_probability"
    private const val NOT_CONNECTED = "Not connected"

    init {
        // Used when no value is stored for the key; registered when this object is first accessed.
        QKeyValueStore.registerStringDefault(NETWORK_LOG_PROB_KEY, "0.05")
    }

    private var shouldLog = false

    private var onShowCalled = false

    /**
     * If a random value over (0,1) is less than the logging probability for the network log for the current
     * load of the app, then network logging is enabled for the entire session.
     */
    fun maybeSetLoggingEnabled() {
        val loggingProbStr = QKeyValueStore.getString(NETWORK_LOG_PROB_KEY)
        // A missing value gives 0, which disables logging; a non-numeric string makes toFloat
        // throw.
        val loggingProb = loggingProbStr?.toFloat() ?: 0f
        // nextFloat is in [0, 1), so probability 0 never logs and 1 or more always does; with
        // "0.05" about 1 session in 20 logs.
        shouldLog = Random().nextFloat() < loggingProb
    }

    /**
     * Returns the current network type as a string
     */
    val networkType: String
        get() {
            // No current connection reports NOT_CONNECTED.
            val networkInfoObj = QUtil.getCurrentNetworkConnection()
                    ?: return NOT_CONNECTED

            // Only WiFi and mobile are named; any other connection type falls through to
            // "Connection Unknown".
            if (networkInfoObj.type == ConnectivityManager.TYPE_WIFI) {
                return "WiFi"
            } else if (networkInfoObj.type == ConnectivityManager.TYPE_MOBILE) {
                return when (networkInfoObj.subtype) {
                    TelephonyManager.NETWORK_TYPE_1xRTT
                    -> "1xRTT"
                    TelephonyManager.NETWORK_TYPE_CDMA
                    -> "CDMA"
                    TelephonyManager.NETWORK_TYPE_EDGE
                    -> "EDGE"
                    TelephonyManager.NETWORK_TYPE_EVDO_0
                    -> "EVDO_0"
                    TelephonyManager.NETWORK_TYPE_EVDO_A
                    -> "EVDO_A"
                    TelephonyManager.NETWORK_TYPE_GPRS
                    -> "GPRS"
                    TelephonyManager.NETWORK_TYPE_HSDPA
                    -> "HSDPA"
                    TelephonyManager.NETWORK_TYPE_HSPA
                    -> "HSPA"
                    TelephonyManager.NETWORK_TYPE_HSUPA
                    -> "HSUPA"
                    TelephonyManager.NETWORK_TYPE_UMTS
                    -> "UMTS"
                    TelephonyManager.NETWORK_TYPE_EHRPD
                    -> "EHRPD"
                    TelephonyManager.NETWORK_TYPE_EVDO_B
                    -> "EVDO_B"
                    TelephonyManager.NETWORK_TYPE_HSPAP
                    -> "HSPAP"
                    TelephonyManager.NETWORK_TYPE_IDEN
                    -> "IDEN"
                    TelephonyManager.NETWORK_TYPE_LTE
                    -> "LTE"
                    else -> {
                        // Subtypes not listed above are reported as an error and as "Connection
                        // Unknown".
                        QLog.e(TAG, "Unknown mobile network type $networkInfoObj when trying to log status")
                        "Connection Unknown"
                    }
                }
            }
            return "Connection Unknown"
        }

    fun getTAG(): String {
        return TAG
    }

    fun notifyPageHide(url: String?, pageReady: Boolean, timeSinceShow: Long) {
        // Every branch clears onShowCalled, so a hide always ends the show marked by
        // notifyPageShow.
        if (this.shouldLog) {
            if (!pageReady) {
                if (onShowCalled) {
                    onShowCalled = false
                }
            } else {
                onShowCalled = false
            }
        } else {
            onShowCalled = false
        }
    }

    /**
     * The first generation's pages ask for their network log to be sent once shown. This logger
     * keeps no per-page log (notifyPageShow and notifyPageHide only mark the show), so there is
     * nothing to send.
     */
    fun upload(page: QWebViewController) {
    }

    fun notifyPageShow(url: String?) {
        // A null URL leaves onShowCalled unchanged.
        if (url != null) {
            onShowCalled = true
        }
    }
}
