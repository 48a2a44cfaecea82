/*
 * Handles uncaught exceptions on any thread it is installed for by logging the thread and
 * throwable, without passing them on to another handler.
 */
package com.caldavia.android.util

class UncaughtExceptionHandler : Thread.UncaughtExceptionHandler {

    companion object {
        val TAG = QUtil.makeTagName(UncaughtExceptionHandler::class.java)
    }

    override fun uncaughtException(thread: Thread, e: Throwable) {
        QLog.e(TAG, "Uncaught exception from thread: $thread", e)
    }
}
