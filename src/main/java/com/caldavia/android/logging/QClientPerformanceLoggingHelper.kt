/*
 * Base for a metric source. On construction it registers its key and max value through the
 * logger's callback, then forwards each measurement under that key or under a derived key: key
 * "lat" with subkey "x" gives "lat_x".
 */
package com.caldavia.android.logging

abstract class QClientPerformanceLoggingHelper(
    helperCreatedCallback: QClientPerformanceLogger.HelperCreated,
    private val newMeasurementCallback: QClientPerformanceLogger.NewMeasurement){
  init{
    helperCreatedCallback.initializeHelper(getLoggingKey(), getMaxValue())
  }
  abstract fun getLoggingKey(): String
  abstract fun getMaxValue(): Int

  fun addMeasurement(value: Int) {
    addMeasurementInner(getLoggingKey(), value)
  }

  fun addMeasurement(subkey: String, value: Int) {
    addMeasurementInner(getKeyFromSubKey(subkey), value)
  }

  private fun addMeasurementInner(loggingKey: String, value: Int){
    newMeasurementCallback.addNewMeasurement(loggingKey, value)
  }

  fun getKeyFromSubKey(subKey: String): String {
    return String.format("%s_%s", getLoggingKey(), subKey)
  }
}
