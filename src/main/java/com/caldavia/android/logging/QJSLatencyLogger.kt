/*
 * Supplies only a cap of 2000 and the key "js_latency" to the shared base class, with no recording
 * logic of its own.
 */
package com.caldavia.android.logging

class QJSLatencyLogger(helperCreatedCallback: QClientPerformanceLogger.HelperCreated,
                       newMeasurementCallback: QClientPerformanceLogger.NewMeasurement) :
    QClientPerformanceLoggingHelper(helperCreatedCallback, newMeasurementCallback){
  companion object {
    private const val JS_LATENCY_MAX_VALUE = 2000
    private const val JS_LATENCY_KEY = "js_latency"
  }

  override fun getMaxValue() = JS_LATENCY_MAX_VALUE
  override fun getLoggingKey() = JS_LATENCY_KEY
}
