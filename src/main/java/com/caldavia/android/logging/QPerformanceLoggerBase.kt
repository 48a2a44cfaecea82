/*
 * Times named intervals and writes their durations into a nested "native_perf_data" object of a
 * JSON payload. Callers start a key with setStartForKey, end it with setEndForKey, then call
 * populateWithPerfData. Each Timer accepts only one start and one end, so discardTimer must drop a
 * key before that key can be timed again.
 */
package com.caldavia.android.logging

import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * Subsystems that want to send logs from native to webview should inherit this class
 */
open class QPerformanceLoggerBase {
    var timers: HashMap<String, Timer> = HashMap()

    /**
     * Creates the timer on first use; calling again for a key already started only logs an error
     * and keeps the first start time.
     */
    fun setStartForKey(key: String) {
        if (shouldRecord()) {
            var timer = timers[key]
            if (timer == null) {
                timer = Timer()
                timers[key] = timer
            }
            timer.setStart()
        }
    }

    /**
     * Ending a key that was never started logs an error and records nothing.
     */
    fun setEndForKey(key: String) {
        if (shouldRecord()) {
            val timer = timers[key]
            if (timer == null) {
                QLog.e(TAG, "Trying to end a timer that has not been started")
            } else {
                timer.setEnd()
            }
        }
    }

    fun discardTimer(key: String) {
        if (timers.containsKey(key)) {
            timers.remove(key)
        }
    }

    @Throws(JSONException::class)
    fun populateWithPerfData(dataMap: JSONObject, additionalData: JSONObject?) {
        // An existing "native_perf_data" object in dataMap is reused, so repeated calls merge into
        // it; additionalData is written first, and a timer with the same key overwrites that
        // entry.
        var jsonObject: JSONObject
        if (dataMap.has(NATIVE_PERF_DATA)) {
            jsonObject = dataMap.getJSONObject(NATIVE_PERF_DATA)
        } else {
            jsonObject = JSONObject()
            dataMap.put(NATIVE_PERF_DATA, jsonObject)
        }
        additionalData?.let { data ->
            for (key in data.keys()) {
                jsonObject.put(key, data.get(key))
            }
        }
        // Timers that were started but never ended still write their default, for example {"load":
        // -1}.
        for (key in timers.keys) {
            timers[key]?.duration?.let {jsonObject.put(key, it)}
        }
    }

    class Timer {
        private var start: Long? = null
        /**
         * -1 means not ended yet; setEnd records a duration only while the value is still -1.
         */
        var duration: Long = -1L
        
        fun setStart() {
            if (start == null) {
                start = System.currentTimeMillis()
            } else {
                QLog.e(TAG, Exception("Trying to set the start value twice."))
            }
        }

        fun setEnd() {
            val startVal = start

            if (startVal == null) {
                QLog.fatal(TAG, "Trying to record end without start")
            } else if (duration == -1L) {
                duration = System.currentTimeMillis() - startVal
            } else {
                QLog.e(TAG, Exception("Trying to add end value twice"))
            }
        }
    }

    fun shouldRecord(): Boolean {
        return true
    }

    companion object {
        private const val NATIVE_PERF_DATA = "native_perf_data"
        protected val TAG = QUtil.makeTagName(QPerformanceLoggerBase::class.java)
    }
}
