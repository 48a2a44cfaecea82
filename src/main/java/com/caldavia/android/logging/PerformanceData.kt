package com.caldavia.android.logging

import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * It stores PerformanceMeasurement data for a page.
 * From this data, we calculate the results (average, standard deviation, percentile values) that
 * are then sent to the server.
 *
 */
class PerformanceData( //a measurement whose value > maxValue will be considered as maxValue + 1.
    private val maxValue: Int) {
    private var sum: Int = 0
    var count: Int = 0
        private set
    /**
     * Slot i counts measurements equal to i, and slot maxValue + 1 gathers every measurement above
     * maxValue. Measurements must be non-negative because they index this array directly.
     */
    private var values = IntArray(maxValue + 2)// all the possible values that a measurement can have

    fun clearData() {
        values = IntArray(maxValue + 2)
        sum = 0
        count = 0
    }

    fun insertMeasurement(measurement: Int) {
        // sum takes the raw measurement, so mean includes values above maxValue at their real
        // size.
        sum += measurement
        count++
        var index = measurement
        if (index > maxValue) {
            index = maxValue + 1
        }
        values[index]++
    }

    val pValues: IntArray
        /**
         * Calculate pV values that are then sent to the server.
         *
         * The percentiles are taken from [QClientPerformanceLogger.LOGGED_PERCENTILES]; for each one the
         * smallest measured value whose cumulative count reaches it is returned, or maxValue + 1 if none does.
         * @return pV values array
         */
        get() {
            val percentiles = QClientPerformanceLogger.LOGGED_PERCENTILES
            val toSendToServer = IntArray(percentiles.size)
            val p = IntArray(percentiles.size)

            for (i in percentiles.indices) {
                // Number of measurements needed to reach the percentile: ceil((p / 100) * count)
                p[i] = ceil(percentiles[i] / 100.0f * count).toInt()
            }
            var index = 0

            var sumValues = 0
            for (i in 0..maxValue) {
                sumValues += values[i]
                // record every percentile reached at this value
                while (sumValues >= p[index]) {
                    toSendToServer[index] = i
                    index++
                    if (index == percentiles.size) {
                        return toSendToServer
                    }
                }
            }

            // Percentiles that only the overflow bucket reaches report maxValue + 1.
            while (index < percentiles.size) {
                toSendToServer[index] = maxValue + 1
                index++
            }
            return toSendToServer
        }

    val standardDeviation: Double
        get() {
            if (count == 0) {
                return 0.0
            }
            val mean = mean
            var actualCount = 0
            var squareSum = 0.0
            // The overflow bucket is skipped here, so actualCount can be below count while mean
            // still includes overflowed measurements.
            for (i in 0..maxValue) {
                if (values[i] == 0) {
                    continue
                }
                actualCount = actualCount + values[i]
                val a = i - mean
                squareSum += (a * a * values[i]).toDouble()
            }
            return if (actualCount == 0) {
                0.0
            } else sqrt(squareSum / actualCount)
        }

    val mean: Float
        get() = if (count == 0) {
            0f
        } else sum.toFloat() / count
}
