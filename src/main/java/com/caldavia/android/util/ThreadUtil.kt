/*
 * Runs work on the main thread, either immediately or by posting it to the main looper.
 */
package com.caldavia.android.util

import android.os.Looper

object ThreadUtil {
    val TAG = QUtil.makeTagName(ThreadUtil::class.java)

    fun runOnUiThread(action: Runnable) {
        val looper = Looper.getMainLooper()
        if (Looper.myLooper() == looper) {
            action.run()
        } else {
            // Off the main thread the action is only queued here, so it runs after this call
            // returns.
            QHandler(TAG, looper!!).post(action)
        }
    }

    fun isOnMainThread(): Boolean {
        return Looper.getMainLooper() == Looper.myLooper()
    }
}
