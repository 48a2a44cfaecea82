/*
 * Runs a Runnable on a QHandler after intervalMs, and again every interval when repeats is true;
 * stop cancels the most recently started wrapper.
 */
package com.caldavia.android.util

import android.os.Handler

class HandlerTimer(private val runnable: Runnable, intervalMs: Int, private val repeats: Boolean) {
    companion object {
        private val TAG = QUtil.makeTagName(HandlerTimer::class.java)
    }

    private val handler: Handler = QHandler(TAG)
    private val interval: Long = intervalMs.toLong()
    private var wrapper: Runnable? = null

    fun start() {
        val wrapper = object : QRunnable(TAG) {
            override fun tryRun() {
                runnable.run()
                if (repeats) {
                    // The repost comes after run(), so each gap is measured from the end of a run,
                    // and slow runs stretch the period.
                    handler.postDelayed(this, interval)
                }
            }
        }
        this.wrapper = wrapper
        handler.postDelayed(wrapper, interval)
    }

    fun stop() {
        wrapper?.let { handler.removeCallbacks(it) }
    }
}
