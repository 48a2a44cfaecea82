package com.caldavia.android.pages.impl.sync

import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.controls.QTab
import com.caldavia.android.fragments.qwvf.QWebViewController
import java.util.LinkedList
import java.util.Locale
import java.util.Queue

/**
 * Runs IPagesHandlerCallbacks one at a time in FIFO order. add enqueues a callback and calls run.
 * run polls the next callback, takes the PQLock and calls handle. The lock is still held when
 * handle returns, so nothing else runs until releaseAndRun (or pqReleaseAndRun through the
 * PagesManager) is called. Until then, callbacks that are added only wait in the queue.
 */
class PagesQueue {
    private val mQueue: Queue<IPagesHandlerCallback>
    val pQLock: PQLock
    val cleanupLock: CleanupLock

    init {
        mQueue = LinkedList()
        pQLock = PQLock(this)
        cleanupLock = CleanupLock()
    }

    fun add(callback: IPagesHandlerCallback){
        mQueue.add(callback)
        run()
    }

    /**
     * Runs the next queued callback unless the queue is locked;
     * releases the lock when the queue is empty.
     */
    fun run(){
        // While a callback holds the lock, add only queues.
        if (pQLock.isLocked) {
            return
        }

        // With nothing left to run, the lock is cleared.
        if (mQueue.isEmpty()) {
            pQLock.release()
            return
        }

        // The lock is taken before handle so that adds made during handle are queued rather than
        // run reentrantly.
        pQLock.acquire()

        // Take the next callback off the queue
        val callback = mQueue.poll()

        pQLock.setRunning(callback.getClassName())

        callback.handle()
    }

    fun releaseAndRun() {
        pQLock.release()

        run()
    }

    companion object {

        @JvmStatic
        fun pqReleaseAndRun(qba: QBaseActivity?, qTab: QTab?) {
            // Nothing happens when the activity, its PagesManager or the tab is null.
            qba?.pagesManager?.let{
                if (qTab == null) return
                it.pqReleaseAndRun(qTab)
            }
        }


        @JvmStatic
        fun csmPqAdd(webViewController: QWebViewController, cb: IPagesHandlerCallback?) {
            val pm = webViewController.qBaseActivity?.pagesManager
            val csmType = webViewController.csmType

            // The controller's csmType selects which PagesManager queue receives the callback.
            pm?.pqAdd(csmType, cb)
        }

        /**
         * Builds, for example, "[size=2][A,B]" from each queued callback's class name, in queue
         * order.
         */
        fun makeQueueCallbacksString(pq: PagesQueue): String {
            val ret = StringBuffer()

            ret.append(String.format(Locale.US,"[size=%d]", pq.mQueue.size))
            ret.append("[")

            var first = true
            for (cb in pq.mQueue) {
                if (first) {
                    first = false
                } else {
                    ret.append(",")
                }

                ret.append(cb.getClassName())
            }

            ret.append("]")
            return ret.toString()
        }
    }

}
