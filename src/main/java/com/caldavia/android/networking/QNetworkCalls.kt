package com.caldavia.android.networking

import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.model.QHost
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import java.lang.ref.WeakReference
import java.util.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 *網路呼叫捷徑
 */
object QNetworkCalls {
    private val TAG = QUtil.makeTagName(QNetworkCalls::class.java)

    /** 用一個非同步的 HTTP 請求來呼叫 API,
     * 並在伺服器端成功或失敗後呼叫對應的回呼———在這個情況裏，
     * 是呼叫在另外的 apiCallback 物件裏的 onFinish 或 onFailure。  */
    private fun callHTTPRequest(
        url: String,
        postParams: QJSONObject,
        action: String,
        apiCallback: QApiCallback
    ) {
        // Captured before the request so timing covers the full round trip on both success and
        // failure.
        val startTime = System.currentTimeMillis()
        val asyncHTTPRequest: AsyncHTTPRequest = QAsyncHTTPRequest(url, "POST")
        asyncHTTPRequest.setPostParams(postParams)

        asyncHTTPRequest.setCallback(object : QAsyncHTTPCallback() {
            public override fun onSuccess(body: String?) {
                maybeReportTiming(startTime, System.currentTimeMillis(), action)
                try {
                    if (body != null) {
                        // The body must be a JSON array; anything else throws and ends in
                        // onFailure. Only element 0 is used.
                        val jsonList = JSONArray(body)
                        var jsonResponse = jsonList.optJSONObject(0)
                        // A missing or non-object first element, like a null body, is passed on as
                        // an empty object.
                        if (jsonResponse == null) {
                            jsonResponse = JSONObject()
                        }
                        apiCallback.onFinish(jsonResponse)
                    } else {
                        apiCallback.onFinish(JSONObject())
                    }
                } catch (e: JSONException) {
                    QLog.e(TAG, "JSON failure in network call response", e)
                    apiCallback.onFailure()
                }
            }

            override fun onFailure() {
                maybeReportTiming(startTime, System.currentTimeMillis(), action)
                QLog.e(TAG, Exception("API Call failed $action"))
                apiCallback.onFailure()
            }
        })
        asyncHTTPRequest.run()
    }

    /** 建立與執行一個 API 呼叫。  */
    @JvmStatic
    fun callApi(data: JSONObject, apiCallback: QApiCallback) {
        // caller 的參數包含了 URL 的 subdomain 部分和要被執行的 action （即 API 的名稱）。
        // 我們根據這些資料來建構實際的 URL，從我們想要執行的 data 裏抽取出來，
        // 建構出一個可以發到 API 的 POST parameters，最後由 apiCallback 處理結果。
        val path = "/api/do_action_POST"
        // Note that data is mutated: subdomain picks the host and is then removed so it is not
        // sent.
        val url = QHost.baseURLWithSubdomainAndPath(data.optString("subdomain"), path)
        data.remove("subdomain")
        val action = data.optString("action")
        val postData = QJSONObject()
        // The action is sent as {"data": [data]}.
        postData.put("data", JSONArray().put(data))
        // With an empty URL nothing is sent and apiCallback is never called.
        if (url.isNotEmpty()) {
            callHTTPRequest(url, postData, action, apiCallback)
        }
    }

    /**
     * POSTs the object's fields to the URL as form fields (objects and arrays as their JSON text),
     * with the app's headers, and hands the response body to the callback on the main thread.
     */
    @JvmStatic
    fun postJSON(url: String, body: JSONObject, callback: QAsyncHTTPCallback) {
        val request: AsyncHTTPRequest = QAsyncHTTPRequest(url, "POST")
        request.setPostParams(QJSONObject(body.toString()))
        request.setCallback(callback)
        request.run()
    }

    /**
     * A server call of a first-generation page: data is posted to the page's own URL, and the
     * answer goes to the page's callbackId, if it gave one.
     */
    @JvmStatic
    fun webnodeServerCall(data: QJSONObject, url: String, page: WeakReference<QWebViewController>) {
        callHTTPRequest(url, data, "webnodeServerCall", object : QApiCallback {
            override fun onFinish(data: JSONObject) {
                answer(data)
            }

            override fun onFailure() {
                answer(null)
            }

            private fun answer(result: JSONObject?) {
                val callbackId = data.optString("callbackId")
                if (callbackId.isNotEmpty()) {
                    page.get()?.invokeJavaScriptCallback(callbackId, result, false)
                }
            }
        })
    }

    internal fun maybeReportTiming(startTime: Long, endTime: Long, action: String) {
        val logProbStr = QKeyValueStore.getString("performance_log_probability")
        // A missing value means 0, yet nextFloat can return 0.0 and the test is <=, so timing is
        // still very rarely logged. A non-numeric stored string makes toFloat throw.
        val logProb = logProbStr?.toFloat() ?: 0f
        // The perf action itself is excluded so reporting a timing never triggers another report.
        if (Random().nextFloat() <= logProb && action != "mobile_api_e2e_perf") {
            val logObject = QJSONObject()
            val data = QJSONObject()
            logObject.put("startTime", startTime)
            logObject.put("endTime", endTime)
            logObject.put("action", action)
            data.put("log_info", logObject)
            data.put("action", "mobile_api_e2e_perf")
            callApi(data, object : QApiCallback {
                override fun onFinish(data: JSONObject) {
                }

                override fun onFailure() {
                    QLog.e(TAG, "failure to log api timing")
                }
            })
        }
    }

    interface QApiCallback {
        fun onFinish(data: JSONObject)
        fun onFailure()
    }
}
