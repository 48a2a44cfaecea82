package com.caldavia.android.pages.impl.sync

import android.app.Activity
import android.view.WindowManager
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil

class CleanupLock {
    /**
     * Acquires the cleanup lock and freezes touch events on the activity's window.
     */
    fun acquire(activity: Activity) {
        // Acquiring is not counted: a repeat acquire is logged and ignored, so a single release
        // unlocks.
        if (mCleanupLock) {
            QLog.w(TAG, "CleanupLock.acquire(): already locked")
            return
        }

        freezeTouches(activity, true)
        mCleanupLock = true
    }

    /**
     * Releases the cleanup lock and unfreezes touch events on the activity's window.
     */
    fun release(activity: Activity) {
        if (!mCleanupLock) {
            QLog.w(TAG, "CleanupLock.release(): already unlocked")
            return
        }
        freezeTouches(activity, false)
        mCleanupLock = false
    }

    companion object {
        /**
         * Kept in the companion object, so all CleanupLock instances and activities share one lock
         * state.
         */
        private var mCleanupLock: Boolean = false
        private val TAG = QUtil.makeTagName(CleanupLock::class.java)


        /**
         * Freezes and unfreezes touch events on the activity's window.
         */
        private fun freezeTouches(activity: Activity, freeze: Boolean) {
            val flag = if (freeze) WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE else 0
            // The mask limits setFlags to FLAG_NOT_TOUCHABLE; a value of 0 clears only that bit.
            activity.window.setFlags(flag, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

}
