/*
 * Reads the device's available memory in bytes from ActivityManager and logs it. Null is returned
 * if reading throws.
 */
package com.caldavia.android.util

import android.app.ActivityManager
import android.content.Context
import com.caldavia.android.Quora

class MemoryUtil private constructor(){

    companion object {
        private val TAG = QUtil.makeTagName(MemoryUtil::class.java)
        /**
         * If the context or ActivityManager is missing, the new MemoryInfo comes back unfilled, so
         * availMem is 0 rather than null.
         */
        private fun getMemoryInfo(): ActivityManager.MemoryInfo? {
            val activityManager = Quora.context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager?.getMemoryInfo(memoryInfo)
            return memoryInfo
        }

        fun getAvailableMemory(): Long? {
            try {
                val memoryInfo = getMemoryInfo()
                QLog.i(TAG, "availableMemory: ${memoryInfo?.availMem}")
                return memoryInfo?.availMem
            }
            catch (e: Exception) {
                QLog.e(TAG, "error getting available memory $e")
            }
            return null
        }
    }
}
