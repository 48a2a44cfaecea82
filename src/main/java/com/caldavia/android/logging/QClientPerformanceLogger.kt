/*
 * Collects sampled client performance metrics into per-key aggregates and uploads them when the
 * app goes to the background. One process-wide instance decides once, at construction, whether it
 * is sampled. When it is, four logger objects are created and given two callbacks: one registers a
 * key with its max value, the other pushes measurements. Values flow through addMeasurement into
 * PerformanceData entries. onBackgrounded turns them into JSON, clears them and sends the snapshot
 * through QNetworkCalls.
 */
package com.caldavia.android.logging

import com.caldavia.android.experiments.QSettings
import com.caldavia.android.experiments.QSettingsManager
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.networking.QNetworkCalls
import com.caldavia.android.networking.QRequest
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import java.util.HashMap
import java.util.Random
import org.json.JSONException
import org.json.JSONObject

class QClientPerformanceLogger private constructor() {

  /**
   * Start of the current reporting window, reset on every upload attempt, so total_duration covers
   * only the time since the last backgrounding.
   */
  private var loggingSessionStart: Long = System.currentTimeMillis()

  /**
   * Aggregates keyed by logging key. An entry exists only once a key has been registered through
   * helperCreatedCallback, and entries are cleared but never removed.
   */
  private val data = HashMap<String, PerformanceData>()
  /**
   * Sampling decision made once per instance. nextFloat() is in [0, 1), so a gate of 0.05 enables
   * roughly 5% of processes, 0 disables all and 1.0 enables all.
   */
  private val isEnabled = Random().nextFloat() < QSettings.PERFORMANCE_SAMPLE_RATE_GATE.floatValue


  /**
   * These stay null when sampling is off, which turns the ?. calls below into no-ops.
   */
  private var latencyLogger: QJSLatencyLogger? = null
  private var jsPingLatencyLogger: QJSPingLatencyLogger? = null
  private var frameTimeLoggingHelper: QFrameTimeLoggingHelper? = null
  private var memoryUsageLogger: QMemoryUsageLogger? = null

  /**
   * Registering a key a second time replaces its earlier aggregate with an empty one.
   */
  private val helperCreatedCallback = object : HelperCreated {
    override fun initializeHelper(helperKey: String, maxValue: Int) {
      data[helperKey] = PerformanceData(maxValue)
    }
  }

  private val newMeasurementCallback = object : NewMeasurement {
    override fun addNewMeasurement(key: String, value: Int) {
      addMeasurement(key, value)
    }
  }

  fun registerFragment(webViewController: QWebViewController){
    if(!isEnabled){
      return
    }

    jsPingLatencyLogger?.registerFragment(webViewController)
    frameTimeLoggingHelper?.registerFragment(webViewController)
  }

  interface HelperCreated {
    fun initializeHelper(helperKey: String, maxValue: Int)
  }

  interface NewMeasurement {
    fun addNewMeasurement(key: String, value: Int)
  }

  /**
   * Negative values are dropped with an error log, and keys that were never registered are
   * silently ignored because data[key] is then null.
   */
  private fun addMeasurement(key: String, time: Int) {
    if (time < 0) {
      QLog.e(this, "Negative measurement $time for key: $key")
      return
    }

    if (isEnabled) {
      data[key]?.insertMeasurement(time)
    }
  }

  /**
   * Stops memory recording, then uploads and clears everything gathered since the last upload;
   * onForegrounded restarts the recording.
   */
  fun onBackgrounded() {
    if(!isEnabled){
      return
    }

    memoryUsageLogger?.stopRecording()
    uploadData()
  }

  fun onForegrounded(){
    if(!isEnabled){
      return
    }

    memoryUsageLogger?.startRecording()
  }

  /**
   * A null ping response is ignored rather than forwarded.
   */
  fun onJSPingComplete(response: Int?) {
    if(!isEnabled || response == null){
      return
    }

    jsPingLatencyLogger?.onPingComplete(response)
  }

  fun recordJSMessageLatency(jsLatency: Long) {
    if (isEnabled) {
      latencyLogger?.addMeasurement(jsLatency.toInt())
    }
  }



  fun startLoggingAVAnim() {
    if (isEnabled) {
      frameTimeLoggingHelper?.startLoggingAVAnim()
    }
  }

  fun stopLoggingAVAnim() {
    if (isEnabled) {
      frameTimeLoggingHelper?.stopLoggingAVAnim()
    }
  }

  fun startLoggingSidebarAnim() {
    if (isEnabled) {
      frameTimeLoggingHelper?.startLoggingSidebarAnim()
    }
  }

  fun stopLoggingSidebarAnim() {
    if (isEnabled) {
      frameTimeLoggingHelper?.stopLoggingSidebarAnim()
    }
  }

  /**
   * Builds the upload payload: session timing, user agent, current experiment settings and, for
   * each key with at least one value, its percentiles, mean, count and standard deviation. Returns
   * null if any JSON put fails.
   */
  private fun getPerformanceDetails(): JSONObject? {
    try {
      val logData = JSONObject()

      logData.put("started", loggingSessionStart)
      logData.put("total_duration", System.currentTimeMillis() - loggingSessionStart)

      logData.put("user_agent", QRequest.userAgent())
      logData.put("experiments", QSettingsManager.allSettings)

      val measurements = JSONObject()

      for (key in data.keys) {
        val performanceData = data[key] ?: continue

        val count = performanceData.count
        if(count == 0){
          continue
        }

        val measurement = JSONObject()
        // pValues are read by position, with index 0 to 5 written as p10 to p99, the same order as
        // LOGGED_PERCENTILES.
        val pValues = performanceData.pValues
        measurement.put("p10", pValues[0])
        measurement.put("p25", pValues[1])
        measurement.put("p50", pValues[2])
        measurement.put("p75", pValues[3])
        measurement.put("p90", pValues[4])
        measurement.put("p99", pValues[5])

        measurement.put("mean", performanceData.mean)
        measurement.put("count", count)
        measurement.put("sd", performanceData.standardDeviation)

        measurements.put(key, measurement)
      }

      logData.put("measurements", measurements)
      return logData
    } catch (e: JSONException) {
      QLog.e(TAG, e.message, e)
    }

    return null
  }

  private fun resetPerformanceDetails() {
    loggingSessionStart = System.currentTimeMillis()
    for(performanceData in data.values){
      performanceData.clearData()
    }
  }

  private fun uploadData() {
    val performanceDetails = getPerformanceDetails()
    // The reset happens before the emptiness check and before the network call, so the window's
    // data is discarded whether or not the upload is sent or succeeds.
    resetPerformanceDetails()

    if (performanceDetails == null || performanceDetails.length() <= 2) {
      QLog.v(TAG, "no data to log: $performanceDetails")
      return
    }

    val params = QJSONObject()
    params.put("action", "log_mobile_app_perf_profiling_data")
    params.put("data", performanceDetails)

    // The result is only logged, and there is no retry.
    QNetworkCalls.callApi(params, object : QNetworkCalls.QApiCallback {
      override fun onFinish(data: JSONObject) {
        QLog.v(TAG, "successfully logged data")
      }

      override fun onFailure() {
        QLog.w(TAG, "Warning failed to log performance data (network issue)")
      }
    })
  }

  companion object {
    /**
     * Created on first access; Kotlin's default lazy is synchronized, so concurrent first callers
     * get the same instance.
     */
    private val lazyInstance: QClientPerformanceLogger by lazy {
      QClientPerformanceLogger()
    }
    @JvmStatic
    fun getInstance() = lazyInstance

    val LOGGED_PERCENTILES = intArrayOf(10, 25, 50, 75, 90, 99)
    private val TAG = QUtil.makeTagName(QClientPerformanceLogger::class.java)
  }

  /**
   * This block comes after the data map and both callbacks, because property initializers and init
   * blocks run in text order. Placed earlier, it would hand the helpers callbacks that are still
   * null.
   */
  init {
    if (isEnabled) {
      latencyLogger = QJSLatencyLogger(helperCreatedCallback, newMeasurementCallback)
      jsPingLatencyLogger = QJSPingLatencyLogger(helperCreatedCallback, newMeasurementCallback)
      frameTimeLoggingHelper = QFrameTimeLoggingHelper(helperCreatedCallback, newMeasurementCallback)
      memoryUsageLogger = QMemoryUsageLogger(helperCreatedCallback, newMeasurementCallback)
    }
  }
}
