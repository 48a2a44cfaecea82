/*
 * Builds JSON log payloads and sends them to the server through QNetworkCalls, each tagged with an
 * "action" field taken from the API value. The helpers for app errors, crash reports and
 * experiments all pass through log, which either queues the payload while offline or calls the API
 * at once.
 */
package com.caldavia.android.logging

import com.caldavia.android.fragments.qwvf.QRevisionManager
import com.caldavia.android.networking.NetworkMonitor
import com.caldavia.android.networking.QNetworkCalls
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import org.json.JSONArray
import org.json.JSONObject

/**
 * Logging utilities
 */
object QLogTools {
    private const val apiNameKey = "action"
    
    fun logMobileAppErrors(errors: JSONArray) {
        // The errors array is sent together with the current revision from QRevisionManager.
        QLogTools.log(API.LOG_MOBILE_APP_ERRORS, QJSONObject().apply {
            put("errors", errors)
            put("revision", QRevisionManager.getRevision())
        })
    }

    /**
     * Reports that the app crashed in the previous session.
     */
    fun sendCrashInfo() {
        val description = QJSONObject().apply {
            put("title", "Android App Error - App Crash")
            put("description", "App crashed in the previous session.")
        }
        // A single crash entry is still wrapped in an array because logMobileAppErrors takes a
        // list of errors.
        val errorsArray = JSONArray()
        errorsArray.put(description)
        logMobileAppErrors(errorsArray)
    }

    fun log(api: API, body: JSONObject = JSONObject(), shouldPersist: Boolean = false, finish: ((JSONObject) -> Unit)? = null, fail: (() -> Unit)? = null) {
        val data = QJSONObject()
        data.put(apiNameKey, api.apiName)
        // Body keys are copied after "action" is set, so a body holding its own "action" key
        // replaces the API name.
        val keys = body.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            data.put(key, body[key])
        }

        // Persisted logs are queued while offline instead of being sent now
        if (shouldPersist && !NetworkMonitor.getInstance().isConnected) {
            QAtLeastOnceLogger.enqueueForApiCall(data)
        } else {
            // The caller's finish or fail callback runs before the outcome is logged.
            QNetworkCalls.callApi(data, object : QNetworkCalls.QApiCallback {
                override fun onFinish(data: JSONObject) {
                    finish?.invoke(data)
                    QLog.i(ApiLogs.TAG, "Api call %s succeeded".format(api.apiName))
                }

                override fun onFailure() {
                    fail?.invoke()
                    QLog.e(ApiLogs.TAG, Exception("%s(): unsuccessful log".format(api.apiName)))
                }
            })
        }
    }

    fun logExperiment(name: String) {
        QLogTools.log(API.LOG_EXPERIMENT, QJSONObject().apply {
            put("name", name)
        })
    }
}
