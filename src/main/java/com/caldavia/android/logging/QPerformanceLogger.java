/*
 * Measures how long named actions take and reports each one as a JSON performance record.
 * startTimer records a start time per measurement name in logMap. stopTimer stamps the end and
 * either reports at once or parks the caller's data in waitingLogs until setServerTime flushes it.
 * logMeasurement adds device and network details to the record, then either hands it to the web
 * view or samples it into the cookie log queue, depending on the JS e2e logging flag. reset clears
 * the server time and both maps.
 */
package com.caldavia.android.logging;

import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.caldavia.android.model.QCookies;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.util.QJSONObject;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.Reachability;
import com.caldavia.android.view.QWebViewFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class QPerformanceLogger {
    /*
     * This class is used for Latency Logging. startTimer is called at the beginning of a
     * measurement, and stopTimer is called at the end of the measurement. The data is then
     * transformed into a JSON object and sent to the server.
     */

    private class PerfLog {
        /**
         * Epoch milliseconds, taken from System.currentTimeMillis or from an end time the caller
         * supplies; end stays 0 until stopTimer runs.
         */
        public long start, end;
    }
    protected static final String TAG = QPerformanceLogger.class.getName();

    private static final String ERROR_LOG_PROB_KEY = "error_log_probability";
    public static final String PERFORMANCE_LOG_PROB_KEY = "performance_log_probability";
    private static final String USE_JS_E2E_LOGGING_KEY = "use_js_e2e_logging";

    static {
        // Registered defaults: 10% of performance records are sampled, error records use
        // probability 1.0, and JS e2e logging is off (0); the probabilities are stored as strings
        // and parsed with Float.parseFloat in logMeasurement.
        QKeyValueStore.registerStringDefault(
                PERFORMANCE_LOG_PROB_KEY,
                Float.toString((float) 0.1));
        QKeyValueStore.registerStringDefault(
                ERROR_LOG_PROB_KEY,
                Float.toString((float) 1.0));
        QKeyValueStore.registerIntegerDefault(
                USE_JS_E2E_LOGGING_KEY,
                0);
    }

    private static final String SYSTEM_VAL = "Android";
    /**
     * Static, so one generator is shared by all instances; nextFloat returns values in [0, 1), and
     * logMeasurement compares them with <= against the sampling probabilities.
     */
    private static Random rand = new Random();
    /**
     * At most one open timer per measurement name; logMeasurement removes the entry when it
     * reports it.
     */
    private HashMap<String, PerfLog> logMap = new HashMap<String, PerfLog>();
    /**
     * Caller data for stopped timers waiting for a server time, keyed by name, so a second
     * deferred stop of the same name replaces the earlier data.
     */
    private HashMap<String, JSONObject> waitingLogs = new HashMap<String, JSONObject>();
    /**
     * 0 serves as the marker for "server time not known yet"; it decides whether stops are
     * deferred and whether server_time is attached.
     */
    private int serverTime = 0;
    /**
     * Stays null with the no-argument constructor, so records then always take the server path in
     * logMeasurement.
     */
    private QWebViewFragment webViewFragment = null;

    /*
     * Constructor
     */
    public QPerformanceLogger() { }

    /*
     * Constructor with QWebViewFragment, for sending logs back to JS
     */
    public QPerformanceLogger(QWebViewFragment webViewFragment) {
        this.webViewFragment = webViewFragment;
    }
    /*
     * Start a timer for an action
     */
    public void startTimer(String measurement) {
        // A start for a name that is already running is ignored, so the first start time stands
        // until the entry is logged or reset.
        if (!logMap.containsKey(measurement)) {
            logMap.put(measurement, new PerfLog());
            logMap.get(measurement).start = System.currentTimeMillis();
        }
    }

    /*
     * Stop a timer for an action
     */
    public void stopTimer(String measurement, JSONObject data, String error) {
        this.stopTimer(measurement, data, error, false);
    }
    public void stopTimer(String measurement, JSONObject data,
            String error, boolean noServerTime) {
        this.stopTimer(measurement, data, error, noServerTime, -1);
    }
    public void stopTimer(String measurement, JSONObject data,
            String error, boolean noServerTime, long endTime) {
        // Stopping a name with no running timer does nothing; a deferred timer stays in logMap, so
        // another stop before setServerTime moves its end time.
        if (logMap.containsKey(measurement)) {
            // -1 is the sentinel for "now"; any other value is used as the end time as given.
            long measurementEnd = endTime == -1 ?
                System.currentTimeMillis() :
                endTime;
            logMap.get(measurement).end = measurementEnd;
            if (useJavascriptLogging()) {
                logMeasurement(measurement, data, error);
            } else if (serverTime == 0 && !noServerTime && (error == null || error.length() <= 0)) {
                waitingLogs.put(measurement, data);
            } else {
                logMeasurement(measurement, data, error);
            }
        }
    }

    public void reset() {
        serverTime = 0;
        waitingLogs.clear();
        logMap.clear();
    }

    /*
     * Set the server time and log all pending events with server time
     */
    public void setServerTime(int time) {
        // With JS logging on, the time is not stored and any waiting logs stay where they are.
        if (!useJavascriptLogging()) {
            // Set before the flush so that each flushed record gets server_time attached; a time
            // of 0 flushes the records without it.
            serverTime = time;
            Iterator<Map.Entry<String,JSONObject>> iter = waitingLogs.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String,JSONObject> entry = iter.next();

                String measurement = entry.getKey();
                JSONObject logData = entry.getValue();
                // Flushed with an empty error, so these records use the performance sampling rate,
                // not the error rate.
                logMeasurement(measurement, logData, "");

                // Now, remove the item
                iter.remove();
            }
        }
    }

    /*
     * Log an event.
     */
    private void logMeasurement(String measurement, JSONObject data, String error) {
        // Taking and removing the entry ends the timer, so the same name can be started again.
        PerfLog log = logMap.get(measurement);
        logMap.remove(measurement);

        JSONObject dataMap = new QJSONObject();

        // For example, start 1000 and end 1450 give 450 ms.
        long diffMs = log.end - log.start;

        // A negative duration or one over 300000 ms is reported to Crashlytics as a non-fatal
        // exception, and no record is produced.
        if (diffMs < 0 || diffMs > 300000) {  // 5 min
            Crashlytics.logException(new Throwable("Log time is out of range, end: " + log.end + " start: " + log.start));
            return;
        }

        // If a put throws, the keys after it stay unset, but the partial record is still sent
        // below.
        try {
            dataMap.put("action", "log_mobile_app2_perf");
            dataMap.put("measurement", measurement);
            dataMap.put("duration", diffMs);
            dataMap.put("system", SYSTEM_VAL);
            dataMap.put("version", Build.VERSION.SDK_INT);
            dataMap.put("model", Build.MODEL);
            dataMap.put("wifi", Reachability.isReachableWifi());
            dataMap.put("wwan", Reachability.isReachableWWan());
            dataMap.put("data", data);
            dataMap.put("error", error);
            dataMap.put("network_type", QNetworkLogger.INSTANCE.getNetworkType());
        } catch (JSONException e) {
            QLog.e(TAG, "Unable to serialize performance log data", e);
            e.printStackTrace();
        }

        // Only a null error goes to JavaScript; an empty-string error takes the server path even
        // when the flag is on.
        if (useJavascriptLogging() && error == null && webViewFragment != null) {
            // Send it back to JS to be logged
            webViewFragment.sendMessageToJavaScript("logPerformanceData", dataMap);
        } else {
            // Log it to the server
            float probability = Float.parseFloat(QKeyValueStore.getString(PERFORMANCE_LOG_PROB_KEY));
            float errorProbability = Float.parseFloat(QKeyValueStore.getString(ERROR_LOG_PROB_KEY));

            // With probability 0.1, about one record in ten is kept; an error record gets a
            // second, independent draw against errorProbability, and with the default 1.0 that
            // draw always passes because nextFloat stays below 1.
            boolean shouldLog = rand.nextFloat() <= probability;
            if (error != null && error.length() > 0 && rand.nextFloat() <= errorProbability) {
                shouldLog = true;
            }

            // Attached whenever the server time is known, to error records as well.
            if (serverTime != 0) {
                try {
                    dataMap.put("server_time", serverTime);
                } catch (JSONException e) {
                    QLog.e(TAG, "Unable to serialize server_time", e);
                    e.printStackTrace();
                }
            }

            if (shouldLog) {
                QCookies.enqueueLog("mpl", dataMap);
            }
        }
    }

    /**
     * Read from the store on every call, so a changed flag takes effect at the next stop or flush.
     */
    private boolean useJavascriptLogging() {
        return 1 == QKeyValueStore.getInteger(
                USE_JS_E2E_LOGGING_KEY).intValue();
    }
}
