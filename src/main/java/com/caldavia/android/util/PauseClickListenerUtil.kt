/*
 * Makes a view's clicks run the callback and then disable the view, re-enabling it 500 ms later
 * through a QHandler-posted QRunnable, so rapid repeat clicks are dropped.
 */
package com.caldavia.android.util

import android.view.View

object PauseClickListenerUtil {

    val TAG = QUtil.makeTagName(PauseClickListenerUtil::class.java)

    fun setPauseClickListener(view: View, clickCallback: QOnClickListener) {
        view.setOnClickListener { clickedView ->
            clickCallback.onClick(clickedView)
            // The view is disabled only after the callback returns, so a callback that throws
            // leaves the view enabled.
            pauseClickListener(view)
        }
    }

    private fun pauseClickListener(view: View?) {
        view?.let {
            it.isEnabled = false
            QHandler(TAG).postDelayed(object : QRunnable(TAG) {
                override fun tryRun() {
                    it.isEnabled = true
                }
            }, 500)
        }
    }

}
