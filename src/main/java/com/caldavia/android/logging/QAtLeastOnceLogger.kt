package com.caldavia.android.logging

import android.os.AsyncTask
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.model.QEvents
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.networking.NetworkMonitor
import com.caldavia.android.networking.QNetworkCalls
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Stores API call payloads in QKeyValueStore under PENDING_API_CALL_KEY and sends them once a
 * connection becomes available.
 */
object QAtLeastOnceLogger {
    private val TAG = QUtil.makeTagName(QAtLeastOnceLogger::class.java)

    private const val PENDING_API_CALL_KEY = "pending_api_call"

    fun registerEventListeners() {
        QEvents.registerListener(QEvents.Event.CONNECTION_AVAILABLE_EVENT, object : QEvents.EventListener {
            override fun onEvent(broadcastingObjectRef: WeakReference<Any>?) {
                val broadcastingObject = broadcastingObjectRef?.get()
                // The network monitor broadcasts without an object, so the controller may be null.
                uploadPendingLogs(broadcastingObject as? QWebViewController)
            }
        })
    }

    @Synchronized
    fun enqueueForApiCall(value: JSONObject?) {
        try {
            // @Synchronized covers only submitting the task. The read-append-write below runs
            // later on AsyncTask's executor, so it takes the same lock itself.
            AsyncTask.execute(object : QRunnable(TAG) {
                override fun tryRun() {
                    synchronized(QAtLeastOnceLogger) {
                        var jsonData = QKeyValueStore.getJSONArray(PENDING_API_CALL_KEY)
                        if (jsonData == null) {
                            jsonData = JSONArray()
                        }
                        jsonData!!.put(value)
                        QKeyValueStore.setJSONArray(PENDING_API_CALL_KEY, jsonData)
                    }
                }
            })
        } catch (e: Exception) {
            QLog.e(TAG, "enqueueForApiCall failed", e)
        }
    }

    @Synchronized
    internal fun uploadPendingLogs(uploadingController: QWebViewController?) {
        // When offline, the stored queue is left untouched until the next connection event.
        if (!NetworkMonitor.getInstance().isConnected) return

        val jsonData = QKeyValueStore.getJSONArray(PENDING_API_CALL_KEY) ?: return
        // Each stored entry is sent as its own API call; a JSON error skips only that entry.
        for (i in 0..jsonData.length() - 1) {
            try {
                val json = QJSONObject(jsonData.get(i).toString())
                val entry = JSONObject(jsonData.get(i).toString())
                QNetworkCalls.callApi(json, object : QNetworkCalls.QApiCallback {
                    override fun onFinish(data: JSONObject) {

                    }

                    override fun onFailure() {
                        enqueueForApiCall(entry)

                    }

                })
            } catch (e: JSONException) {
                QLog.e(TAG, "JSON error while making API Calls", e)
            }
        }

        // The key is removed after the loop; an entry whose call fails is enqueued again.
        QKeyValueStore.remove(PENDING_API_CALL_KEY)
    }
}
