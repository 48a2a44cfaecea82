/*
 * Measures how long a web view's loading view is shown, using the base class's keyed start and end
 * timers with the measurement's string as key.
 */
package com.caldavia.android.logging

class QWebViewPerfLogger : QPerformanceLoggerBase() {

    enum class Measurement(private val mMeasurement: String) {
        LOADING_VIEW_DURATION("loading_view_duration");

        /**
         * The lowercase string, not the enum name, is the key used in the timers map.
         */
        override fun toString() = mMeasurement
    }

    private fun startMeasurement(measurement: Measurement) = setStartForKey(measurement.toString())

    private fun endMeasurement(measurement: Measurement) = setEndForKey(measurement.toString())

    fun recordLoadingViewStart() = startMeasurement(Measurement.LOADING_VIEW_DURATION)

    fun recordLoadingViewEnd() {
        // Only end the measurement if its timer was started
        if (timers.containsKey(Measurement.LOADING_VIEW_DURATION.toString())) {
            endMeasurement(Measurement.LOADING_VIEW_DURATION)
        }
    }
}
