/*
 * Times speed metrics by saving a start timestamp in the key-value store under the metric's key
 * name. On stop, it logs the elapsed milliseconds to the app-speed endpoint and deletes the entry.
 * Without a URL, one long is kept per metric. With a URL, the key holds a JSON object mapping each
 * URL to its own start, so several URLs of one metric can be timed at once.
 */
package com.caldavia.android.logging

import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.util.QJSONObject
import org.json.JSONObject

object QSpeedLogger {
    fun startLogging(metric: QSpeedMetric, url: String? = null) {
        if (url == null) {
            QKeyValueStore.setLong(metric.keyName, System.currentTimeMillis())
        } else {
            var timerMap = QKeyValueStore.getJSONObject(metric.keyName)
            if (timerMap == null) {
                timerMap = JSONObject()
            }
            // A second start for the same URL overwrites the earlier start time.
            timerMap.put(url, System.currentTimeMillis())
            QKeyValueStore.setJSONObject(metric.keyName, timerMap)
        }
    }
    fun reset() {
        QSpeedMetric.values().forEach {
            // A metric's entry may be stored as a long or as a JSON map, so both forms are checked
            // before removal.
            if (QKeyValueStore.getLong(it.keyName) != null || QKeyValueStore.getJSONObject(it.keyName) != null) {
                QKeyValueStore.remove(it.keyName)
            }
        }
    }

    fun onPageShow() {
        // Metrics that were never started return early in stopLogging, so calling these
        // unconditionally is harmless.
        stopLogging(QSpeedMetric.SILO_SWITCH)
        stopLogging(QSpeedMetric.LOGIN)
    }

    fun stopLogging(metric: QSpeedMetric, url: String? = null) {
        val startTime: Long?
        if (url == null) {
            startTime = QKeyValueStore.getLong(metric.keyName)
        } else {
            val timerMap = QKeyValueStore.getJSONObject(metric.keyName)
            startTime = timerMap?.optLong(url)
        }

        // optLong gives 0 for a URL with no entry, so 0 counts as "not started". Example: a start
        // at 1000 and a stop at 1450 logs a duration of 450.
        if (startTime == null || startTime == 0L) {
            return
        }

        val jsonObject = QJSONObject()
        jsonObject.put("metric", metric.keyName)
        jsonObject.put("duration", (System.currentTimeMillis() - startTime))
        QLogTools.log(API.LOG_MOBILE_APP_SPEED, jsonObject)
        if (url == null) {
            QKeyValueStore.remove(metric.keyName)
        } else {
            // The map is read again and written back without this URL, so other URLs' timers under
            // the same metric survive.
            val timerMap = QKeyValueStore.getJSONObject(metric.keyName)
            timerMap?.remove(url)
            timerMap?.let { QKeyValueStore.setJSONObject(metric.keyName, it) }
        }
    }
}
