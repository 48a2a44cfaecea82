package com.caldavia.android.logging

import android.os.Build
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import com.caldavia.android.util.Reachability
import java.util.Random
import org.json.JSONException
import org.json.JSONObject

/**
 *
 * A utility class for logging client performance time data. Use startTimer and when the UI event you are timing is complete call stopTimer.
 * timers are stored in a Hash Map
 */
class QPageLoadPerformanceLogger {

    private val logMap = HashMap<String, PerfLog>()
    private val waitingLogs = HashMap<String, JSONObject>()
    private var serverTime = 0
    private var mWebviewController: QWebViewController? = null
    private var webViewPerfLogger: QWebViewPerfLogger? = null

    constructor() {}
    constructor(webViewController: QWebViewController?, webViewPerfLogger: QWebViewPerfLogger?) {
        mWebviewController = webViewController
        this.webViewPerfLogger = webViewPerfLogger
    }

    /**
     * Starts a timer for a given sample
     */
    fun startTimer(measurement: String) {
        // A second start for a running measurement is ignored, so the first start time is kept.
        if (!logMap.containsKey(measurement)) {
            logMap[measurement] = PerfLog()
            val log = logMap[measurement]
            log?.start = System.currentTimeMillis()
        }
    }

    /**
     * Stops a timer for a given sample
     *
     * measurement - the theme of the measurement, such as webview_load_time
     * data - a JSON object that contains the relevant data for the measurement, such as which webview url was loaded
     * error - the type of error if error log was triggered
     * endTime - the end time of the measurement, or -1 to use the current time
     */
    fun stopTimer(measurement: String, data: JSONObject?, error: String?, noServerTime: Boolean = false, endTime: Long = -1L) {
        // Stopping a measurement that was never started does nothing; endTime -1 means use the
        // current time.
        if (logMap.containsKey(measurement)) {
            logMap[measurement]?.end = if (endTime != -1L) endTime else System.currentTimeMillis()
            logMeasurement(measurement, data, error)
        }
    }

    /**
     * Remove all the timers from here
     */
    fun reset() {
        serverTime = 0
        waitingLogs.clear()
        logMap.clear()
    }

    /**
     * Logs the data of the given measurement
     */
    private fun logMeasurement(measurement: String, data: JSONObject?, errorType: String?) {
        val removedLog = logMap[measurement] ?: return

        // The entry is removed before the range check, so a rejected timing is dropped and the
        // measurement can be started again.
        logMap.remove(measurement)

        val params = QJSONObject()
        val timeToLoad = removedLog.end - removedLog.start

        // Only durations from 0 to 300000 ms (5 minutes) are kept; a negative or longer one is
        // logged as an error and nothing is sent.
        if (timeToLoad < 0 || timeToLoad > 5 * 60 * 1000) {
            QLog.e(TAG, "bad time log!", Throwable("Log time is out of range, end: " + removedLog.end + " start: " + removedLog.start))
            return
        }

        try {
            params.put("action", "log_mobile_app2_perf")
            params.put("measurement", measurement)
            params.put("duration", timeToLoad)
            params.put("system", QPageLoadPerformanceLogger.SYSTEM_VAL)
            params.put("version", Build.VERSION.SDK_INT)
            params.put("model", Build.MODEL)
            params.put("wifi", Reachability.isReachableWifi())
            params.put("wwan", Reachability.isReachableWWan())
            params.put("data", data)
            params.put("error", errorType)
            params.put("network_type", QNetworkLogger.networkType)
            QColdStartLogging.populateWithColdStartData(params, mWebviewController)
            webViewPerfLogger?.populateWithPerfData(params, null)

            // The tab-finished measurement is sent here without any sampling.
            if (measurement == TAB_FINISHED_LOAD_PERF_KEY) {
                QLogTools.log(API.LOG_MOBILE_APP2_PERF, params)
            }

        } catch (e: JSONException) {
            // On failure the remaining steps still run with whatever params were filled in.
            QLog.e(TAG, "Unable to serialize performance log data", e)
        }

        // A successful timing with a web view controller goes to JavaScript rather than through
        // the sampled send below.
        if (errorType == null && mWebviewController != null) {
            mWebviewController!!.sendMessageToJavaScript("logPerformanceData", params)
        } else {
            // A missing probability stops here silently; a malformed one makes toFloat throw.
            val logProbabilityString = QKeyValueStore.getString(PERFORMANCE_LOG_PROB_KEY) ?: return
            val logProbability = logProbabilityString.toFloat()

            val errorLogProbabilityString = QKeyValueStore.getString(ERROR_LOG_PROB_KEY) ?: return
            val errorLogProbability = errorLogProbabilityString.toFloat()

            // With the defaults, about 10% of plain timings are sent, and errors always are, since
            // 1.0 passes every draw.
            var shouldLogGenerally = rand.nextFloat() <= logProbability
            if (errorType != null && rand.nextFloat() <= errorLogProbability) {
                shouldLogGenerally = true
            }
            // A serverTime of 0 is treated as unknown and left out.
            if (serverTime != 0) {
                params.put("server_time", serverTime)
            }
            if (shouldLogGenerally && measurement != TAB_FINISHED_LOAD_PERF_KEY) {
                QLogTools.log(API.LOG_MOBILE_APP2_PERF, params)
            }
        }
    }


    companion object {

        /**
         * One Random is shared by all instances.
         */
        private val rand = Random()
        private val TAG = QUtil.makeTagName(QPageLoadPerformanceLogger::class.java)
        const val PERFORMANCE_LOG_PROB_KEY = "performance_log_probability"
        private const val ERROR_LOG_PROB_KEY = "error_log_probability"
        private const val SYSTEM_VAL = "Android"

        const val TAB_FINISHED_LOAD_PERF_KEY = "tab_page_did_finish_load"
        const val FINISHED_LOAD_PERF_KEY = "web_view_did_finish_load"
        const val PAGE_READY_PERF_KEY = "web_view_page_ready"
        const val ERROR_PERF_KEY = "web_view_did_fail_load_with_error"
        const val PAGE_READY_TIMEOUT_PERF_KEY = "web_view_page_ready_timeout"

        init {
            // Defaults apply when the store has no value for these keys.
            QKeyValueStore.registerStringDefault(PERFORMANCE_LOG_PROB_KEY, "0.1")

            QKeyValueStore.registerStringDefault(ERROR_LOG_PROB_KEY, "1.0")
        }
    }

    private class PerfLog {
        var start: Long = 0
        var end: Long = 0
    }

}
