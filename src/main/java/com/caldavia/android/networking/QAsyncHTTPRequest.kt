/*
 * Runs one HTTP request on the AsyncTask thread pool and reports its outcome to a callback. run()
 * counts the task and submits it, doInBackground waits for a permit and calls makeRequest, and
 * makeRequest fills responseCode and responseBody. onPostExecute then returns the permit and picks
 * onSuccess or onFailure. The task counter, the permit semaphore and the SERVER_DOWN flag live in
 * the companion, so every instance shares them. setCallback and setPostParams must be called
 * before run(), because the background thread reads them.
 */
package com.caldavia.android.networking

import android.os.AsyncTask
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.caldavia.android.logging.product_monitor.QProductMonitor
import com.caldavia.android.model.QCookies
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore

open class QAsyncHTTPRequest(
    protected var url: String,
    protected var method: String
) : AsyncTask<Void, Void, Void>(), AsyncHTTPRequest {

    /**
     * Sent as a form-encoded body only when the method is POST; it is ignored for other methods.
     */
    var postParameters: QJSONObject? = null
    var responseBody: String? = null
    /**
     * Stays 0 if no response was read, which the callback treats as a failure.
     */
    var responseCode: Int = 0
    protected var referer: String? = null

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(unusedParam: Void?) {
        // Uses the same class-wide lock as run(), because all instances share the counter.
        synchronized(QAsyncHTTPRequest::class.java) {
            taskCounter--
        }
        // Returns the permit taken in doInBackground so that a waiting request can proceed.
        availableRequest.release()
        callback?.let {
            // Only exactly 200 counts as success; for example, 201 or 204 goes to onFailure.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                it.onSuccess(responseBody)
            } else {
                it.onFailure()
            }
        }
    }

    private var callback: QAsyncHTTPCallback? = null

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg unusedParam: Void?): Void? {
        try {
            // Blocks a pool thread until one of the five permits is free, so at most five
            // makeRequest calls run at once across all instances.
            availableRequest.acquire()
            makeRequest(url)
        } catch (e: Exception) {
            QLog.e(TAG, Throwable("Unable to retrieve web page. URL may be invalid. $e"))
        }
        return null
    }

    override fun run(vararg params: Void?) {
        synchronized(QAsyncHTTPRequest::class.java) {
            // Going over the capacity of 80 only logs; the task is still submitted.
            if (++taskCounter > OUR_ASYNCTASK_CAPACITY) {
                QLog.e(
                    TAG,
                    String.format(
                        Locale.US,
                        "Too many queued tasks(%d) url=%s method=%s param=%s",
                        taskCounter,
                        url,
                        method,
                        postParameters
                    )
                )
            }
        }
        try {
            executeOnExecutor(THREAD_POOL_EXECUTOR, *params)
        } catch (e: RejectedExecutionException) {
            synchronized(QAsyncHTTPRequest::class.java) {
                // Undoes the increment because onPostExecute will never run for a rejected task.
                taskCounter--
            }
            QLog.e(TAG, "Too many queued tasks, dropping network request", e)
        }
    }

    @Throws(UnsupportedEncodingException::class)
    private fun getQuery(paramMap: QJSONObject): String {
        val result = StringBuilder()
        var first = true

        for (key in paramMap.keys()) {
            // Keys whose value comes back null are skipped without adding a separator.
            val value = paramMap.optString(key) ?: continue

            // The first flag puts "&" only between pairs; for example, {a:"1", b:"x y"} becomes
            // "a=1&b=x+y".
            if (first) {
                first = false
            } else {
                result.append("&")
            }
            result.append(URLEncoder.encode(key, "UTF-8")).append("=")
                .append(URLEncoder.encode(value, "UTF-8"))
        }
        return result.toString()
    }

    @Throws(IOException::class)
    protected open fun makeRequest(urlString: String) {
        val url: URL
        var conn: HttpURLConnection? = null
        // The cookie store is set up lazily before the first request.
        if (!QCookies.initialized()) {
            QCookies.init()
        }
        var istream: InputStream? = null
        try {
            try {
                url = URL(urlString)
                conn = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
                // Timeouts are in milliseconds: 30 s to read and 45 s to connect.
                conn!!.readTimeout = 30000
                conn.connectTimeout = 45000
                conn!!.requestMethod = method
                conn!!.doInput = true
                conn!!.instanceFollowRedirects = true
                QRequest.setHeaders(conn)

                if (referer != null) {
                    conn.setRequestProperty("referer", referer)
                }

                // if there are parameters pass that -for POST request
                if ("POST".equals(method, ignoreCase = true) && postParameters != null) {
                    conn!!.doOutput = true
                    val os = conn!!.outputStream
                    val writer = BufferedWriter(
                        OutputStreamWriter(os, "UTF-8")
                    )
                    if (postParameters != null) {
                        writer.write(getQuery(postParameters!!))
                    }
                    writer.flush()
                    writer.close()
                    os.close()
                }
                conn!!.connect()
                responseCode = conn!!.responseCode
                QLog.d(TAG, "The response is: $responseCode")
                // For an error status, HttpURLConnection throws IOException here, so responseCode
                // is set but responseBody keeps its earlier value.
                istream = conn!!.inputStream
                responseBody = QUtil.streamToString(istream, false)
                // A success clears the flag so that the next failure is reported again.
                SERVER_DOWN = false
            } catch (networkException: IOException) {
                // Only the first failure after a success logs and reports an API error; later
                // failures stay silent until a request succeeds.
                if (!SERVER_DOWN) {
                    SERVER_DOWN = true
                    // log api errors
                    QProductMonitor.logApiError()
                    QLog.e(
                        TAG,
                        Exception(
                            String.format(
                                Locale.US,
                                "Could not connect to server when making request to:\n%s\nException message:\n%s",
                                urlString,
                                networkException.message
                            ),
                            networkException
                        )
                    )
                }
            }
        } finally {
            // Runs whether or not the request succeeded, closing both streams and dropping the
            // connection.
            istream?.close()
            conn?.errorStream?.close()
            conn?.disconnect()
        }
    }

    override fun setCallback(callback: QAsyncHTTPCallback?) {
        this.callback = callback
    }

    override fun setPostParams(params: QJSONObject?) {
        this.postParameters = params
    }

    companion object {
        private const val MAX_CONCURRENT_REQUEST: Int = 5
        protected val TAG: String = QUtil.makeTagName(QAsyncHTTPRequest::class.java)

        /**
         * 5 * 16 = 80 queued tasks before the warning is logged.
         */
        private const val OUR_ASYNCTASK_CAPACITY: Int = MAX_CONCURRENT_REQUEST * 16

        // This lock will prevent a cascade of network error messages
        @Volatile
        private var SERVER_DOWN = false
        private var taskCounter = 0

        /**
         * A fair semaphore hands out permits in the order threads began waiting.
         */
        private val availableRequest = Semaphore(MAX_CONCURRENT_REQUEST, true)
    }
}
