/*
 * Samples this process's memory on its own background thread and reports the Java heap and total
 * PSS values through the inherited addMeasurement. The constructor starts the thread and registers
 * both measurement keys with the helper-created callback. startRecording then begins a sampling
 * loop that reposts itself. stopRecording ends the loop by clearing a flag that is checked before
 * each sample.
 */
package com.caldavia.android.logging

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import com.caldavia.android.Quora
import com.caldavia.android.util.QHandler
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QUtil

class QMemoryUsageLogger(helperCreatedCallback: QClientPerformanceLogger.HelperCreated, newMeasurementCallback: QClientPerformanceLogger.NewMeasurement)
    : QClientPerformanceLoggingHelper(helperCreatedCallback, newMeasurementCallback) {

    companion object {
        private val TAG = QUtil.makeTagName(QMemoryUsageLogger::class.java)
        private const val MEMORY_USAGE_KEY = "memory_usage"
        private const val MEMORY_USAGE_MAX_VALUE = 2000

        private const val JAVA_HEAP = "java_heap"
        private const val JAVA_HEAP_STAT_KEY = "summary.java-heap"

        private const val TOTAL_PSS = "total_pss"

        private const val KB_IN_MB = 1000

        /**
         * Delay between samples in milliseconds: 6 * 1000 = 6000.
         */
        private const val MINUTES_MS = 6 * 1000L
    }

    /**
     * Written by startRecording and stopRecording and read on the handler thread; when it is false
     * the runnable neither samples nor reposts, so the loop stops.
     */
    private var mShouldRecord = false
    private val mPid = Process.myPid()
    private val mHandler: Handler
    private val mActivityManagerRef: ActivityManager

    init {
        val memoryUsageThread = HandlerThread("MemoryUsageCalculator")
        memoryUsageThread.start()
        mHandler = QHandler(TAG, memoryUsageThread.looper)
        helperCreatedCallback.initializeHelper(
                getKeyFromSubKey(JAVA_HEAP), MEMORY_USAGE_MAX_VALUE)
        helperCreatedCallback.initializeHelper(
                getKeyFromSubKey(TOTAL_PSS), MEMORY_USAGE_MAX_VALUE)
        mActivityManagerRef = Quora.getContext()?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    }

    override fun getLoggingKey(): String {
        return MEMORY_USAGE_KEY
    }

    override fun getMaxValue(): Int {
        return MEMORY_USAGE_MAX_VALUE
    }

    fun startRecording() {
        mShouldRecord = true
        // Pending callbacks are cleared first, so repeated startRecording calls leave only one
        // sampling loop running.
        mHandler.removeCallbacksAndMessages(null)
        mHandler.post(object : QRunnable(TAG) {
            override fun tryRun() {
                if (mShouldRecord) {
                    val memInfo = mActivityManagerRef.getProcessMemoryInfo(intArrayOf(mPid))[0]
                    // getMemoryStat returns a string in kilobytes; for example "150000" becomes
                    // 150000 / 1000 = 150.
                    addMeasurement(JAVA_HEAP,
                            (memInfo.getMemoryStat(JAVA_HEAP_STAT_KEY).toInt()) / KB_IN_MB)
                    addMeasurement(TOTAL_PSS, memInfo.totalPss / KB_IN_MB)
                    // Reposting the same runnable keeps the loop going until it runs and finds
                    // mShouldRecord false.
                    mHandler.postDelayed(this, MINUTES_MS)
                }
            }
        })
    }

    fun stopRecording() {
        mShouldRecord = false
    }
}
