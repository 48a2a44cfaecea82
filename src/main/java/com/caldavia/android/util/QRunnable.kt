/*
 * A Runnable whose run calls the subclass's tryRun and catches any Exception it throws. It logs
 * the exception with the given tag through QLog, so the exception does not reach the thread.
 */
package com.caldavia.android.util

import java.io.IOException

/**
 * QRunnable
 *
 * Works just like a regular Runnable with exception catching.
 */

abstract class QRunnable(private val mTag: String) : Runnable {

    override fun run() {
        try {
            tryRun()
        } catch (e: Exception) {
            val message = "Exception encountered in QRunnable.run\ntag: $mTag ${e.message}"
            QLog.e(TAG, message, e)
        }
    }

    @Throws(IOException::class)
    abstract fun tryRun()

    companion object {
        private val TAG = QUtil.makeTagName(QRunnable::class.java)
    }

}
