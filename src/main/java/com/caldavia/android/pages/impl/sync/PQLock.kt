/*
 * Holds the busy flag of a PagesQueue, plus a watchdog that reports when the flag stays set too
 * long. The watchdog is a HandlerTimer ticker started at construction. On each tick it compares
 * the current flag with the value it saw on the previous tick. The running callback's name and the
 * queued names go into the error log.
 */
package com.caldavia.android.pages.impl.sync

import com.caldavia.android.util.HandlerTimer
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QUtil
import java.util.Locale

class PQLock(private val mPagesQueue: PagesQueue) {
    var isLocked: Boolean = false
        private set

    private var mRunning = "<none>"

    init {
        runTimer()
    }

    // This is a periodic ticker that
    // uses two unsynchronized "flags"
    // to check for deadlock.
    private fun runTimer() {
        HandlerTimer(WatchPagesQueue(), 2000, true).start()
    }

    fun acquire() {
        this.isLocked = true
    }

    fun release() {
        this.isLocked = false
    }

    /**
     * PagesQueue sets this to the name of the callback it is about to handle.
     */
    fun setRunning(running: String) {
        mRunning = running
    }

    inner class WatchPagesQueue : QRunnable(QUtil.makeTagName(WatchPagesQueue::class.java)) {
        var locked = false
        var logged = false
        private val TAG = QUtil.makeTagName(WatchPagesQueue::class.java)

        public override fun tryRun() {
            // An error is logged when the lock is seen on this tick and on the previous one.
            // logged keeps it to one message until a tick finds the lock free; for example, ticks
            // locked, locked, locked give one error, on the second tick.
            if (this@PQLock.isLocked && locked) {
                if (!logged) {
                    QLog.e(TAG, String.format(Locale.US,"Locked too long while running %s [%s]", mRunning, PagesQueue.makeQueueCallbacksString(mPagesQueue)))
                    logged = true
                }
            } else {
                logged = false
            }

            locked = this@PQLock.isLocked
        }
    }
}
