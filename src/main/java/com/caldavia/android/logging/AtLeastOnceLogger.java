/*
 * Stores network status logs and API call requests in the key-value store, then replays them once
 * a connection is available. Stored logs go to a web view's JavaScript and stored API calls are
 * issued again. Replay happens only after registerEventListeners has run, using the controller
 * carried by each connection-available event. Enqueue tasks and uploads share the class lock, so
 * the read-append-write of a queue cannot interleave with an upload's read and remove. After a
 * replay pass, the stored queue is removed whatever the outcome of each item.
 */
package com.caldavia.android.logging;

import android.os.AsyncTask;

import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.model.QEvents;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.networking.NetworkMonitor;
import com.caldavia.android.networking.QNetworkCalls;
import com.caldavia.android.util.QJSONObject;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QRunnable;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtLeastOnceLogger {

    private static final String TAG = AtLeastOnceLogger.class.getSimpleName();
    private static final String PENDING_NETWORK_LOG_KEY = "pending_logs";
    private static final String PENDING_API_CALL_KEY = "pending_api_call";

    public static void registerEventListeners() {
        // On Connection Available, upload pending logs
        QEvents.registerListener(QEvents.Event.CONNECTION_AVAILABLE_EVENT, new QEvents.EventListener() {
            @Override
            public void onEvent(WeakReference<Object> reference) {
                if (reference != null) {
                    // The referent is cast to QWebViewController, and a cleared weak reference
                    // gives null, which is skipped.
                    QWebViewController qWebViewController = (QWebViewController) reference.get();
                    if (qWebViewController != null) {
                        uploadPendingLogs(qWebViewController);
                    }
                }
            }
        });
    }

    public static synchronized void enqueueNetworkForUpload(final JSONObject log) {
        // The read-append-write runs later on AsyncTask's serial executor, one task after another
        // in submission order, under the class lock shared with the upload.
        AsyncTask.execute(new QRunnable(TAG) {
            @Override
            public void tryRun() {
                synchronized (AtLeastOnceLogger.class) {
                    JSONArray existingQueue = QKeyValueStore.getJSONArray(PENDING_NETWORK_LOG_KEY);
                    if (existingQueue == null) {
                        existingQueue = new JSONArray();
                    }
                    existingQueue.put(log);
                    QKeyValueStore.setJSONArray(PENDING_NETWORK_LOG_KEY, existingQueue);
                }
            }
        });
    }

    /**
     * Follows the same pattern as network logs but under its own key, so API calls and logs queue
     * independently.
     */
    public static synchronized void enqueueForApiCall(final JSONObject message) {
        AsyncTask.execute(new QRunnable(TAG) {
            @Override
            public void tryRun() {
                synchronized (AtLeastOnceLogger.class) {
                    JSONArray existingQueue = QKeyValueStore.getJSONArray(PENDING_API_CALL_KEY);
                    if (existingQueue == null) {
                        existingQueue = new JSONArray();
                    }
                    existingQueue.put(message);
                    QKeyValueStore.setJSONArray(PENDING_API_CALL_KEY, existingQueue);
                }
            }
        });
    }

    private static synchronized void uploadPendingLogs(QWebViewController qWebViewController) {
        // When offline, nothing is read or removed, and queued items wait for the next connection
        // event.
        if (!NetworkMonitor.Companion.getInstance().isConnected()) return;

        // Get from Network Logs
        JSONArray networkLogs = QKeyValueStore.getJSONArray(PENDING_NETWORK_LOG_KEY);
        if (networkLogs != null) {
            try {
                for (int i = 0; i < networkLogs.length(); i++) {
                    // Each stored log is sent to JavaScript under "networkStatusLog". A
                    // JSONException ends the loop early.
                    qWebViewController.sendMessageToJavaScript("networkStatusLog", (JSONObject) networkLogs.get(i));
                }
            } catch (JSONException e) {
                QLog.e(TAG, "JSON error while uploading network log", e);
            }
            // The key is removed after the loop in every case, so each stored log gets one replay
            // attempt here.
            QKeyValueStore.remove(PENDING_NETWORK_LOG_KEY);
        }

        // Get from API Call
        JSONArray apiCallLogs = QKeyValueStore.getJSONArray(PENDING_API_CALL_KEY);
        if (apiCallLogs != null) {
            try {
                for (int i = 0; i < apiCallLogs.length(); i++) {
                    // Each entry is rebuilt from its string form into a QJSONObject to serve as
                    // the call parameters.
                    QJSONObject params = new QJSONObject(apiCallLogs.get(i).toString());
                    // Both callbacks do nothing, so a call that fails is not queued again.
                    QNetworkCalls.callApi(params, new QNetworkCalls.QApiCallback() {
                        @Override
                        public void onFinish(JSONObject response) {
                        }

                        @Override
                        public void onFailure() {
                            // Ignore
                        }
                    });
                }
            } catch (JSONException e) {
                QLog.e(TAG, "JSON error while making API Calls", e);
            }
            // As with network logs, the stored API calls are removed after one pass.
            QKeyValueStore.remove(PENDING_API_CALL_KEY);
        }
    }
}
