package com.caldavia.android.messages

import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil

import java.util.HashMap

/** Used in our message handler callbacks to ensure that we don't process some heavy callbacks
 *  too frequently */
object MessageUtils {
    private val TAG = QUtil.makeTagName(MessageUtils::class.java)
    private val rateLimitMap = HashMap<String, Long>() // key: message name plus controller hash, value: time of last call

    const val DEFAULT_RATE_LIMIT = 500L // 500 ms

    /** Check if the specified message was called within [rate] milliseconds.
     * @return true if should be processed, false if should be suppressed*/
    fun rateLimit(message: MessageDict,
                  webViewController: QWebViewController,
                  rate: Long = DEFAULT_RATE_LIMIT): Boolean {
        val key = message.msgName + webViewController.hashCode()
        val now = System.currentTimeMillis()
        val prevTime = rateLimitMap[key]
        if (prevTime != null && now - prevTime < rate) {
            QLog.w(TAG, "rateLimit(): ignoring call to ${message.msgName}, because within ${rate}ms.")
            return false
        }
        rateLimitMap[key] = now
        return true
    }
}
