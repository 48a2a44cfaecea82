package com.caldavia.android.model.deeplink

import android.content.Context
import android.net.Uri
import android.os.RemoteException
import android.webkit.URLUtil
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.caldavia.android.model.QHost
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.networking.QNetworkCalls
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import org.json.JSONObject

object PlayStoreReferrerProcessor {
    internal val TAG = QUtil.makeTagName(PlayStoreReferrerProcessor::class.java)
    private const val QUORA_URL_KEY = "qurl"
    private const val PENDING_REFERRER_LOGGING_KEY = "referrer_logging_is_pending"

    /**
     * The callback is invoked on every path, with (null, null) when there is nothing to open.
     */
    fun handlePlayStoreReferrerIfNeeded(context: Context, callback: DeepLinkHandler.DeepLinkProcessedCallback) {
        if (shouldProcessReferrer()) {
            getAndLogPlayStoreReferrer(context, callback)
        } else {
            callback.onDeepLinkAvailable(null, null)
        }
    }

    private fun shouldProcessReferrer(): Boolean {
        val shouldLogReferrer = QKeyValueStore.getBoolean(PENDING_REFERRER_LOGGING_KEY)
        // An unset flag, as on first launch, counts as pending. Only a successful backend log sets
        // it to false, so a failed log is retried on the next launch.
        return shouldLogReferrer == null || shouldLogReferrer
    }

    /**
     * Attempts to fetch the Play Store referrer. This happens in three steps:
     *
     *
     * 1. Fetch the referrer from the Play Store.
     * 2. Log the data from the referrer to the backend.
     * 3. Parse and pass back the deep link in the referrer.
     */
    private fun getAndLogPlayStoreReferrer(context: Context, callback: DeepLinkHandler.DeepLinkProcessedCallback) {
        // Each outcome must end in exactly one callback call: success, a non-OK code, a
        // RemoteException or a SecurityException.
        val referrerClient = InstallReferrerClient.newBuilder(context).build()
        var delivered = false
        try {
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    delivered = true
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        try {
                            val referrerDetails = referrerClient.installReferrer
                            parseAndLogReferrer(
                                referrerDetails.installReferrer,
                                referrerDetails.referrerClickTimestampSeconds,
                                referrerDetails.installBeginTimestampSeconds,
                                callback
                            )
                        } catch (e: RemoteException) {
                            QLog.e(TAG, "Error parsing referrer from Play Store", e)
                            callback.onDeepLinkAvailable(null, null)
                        }
                    } else {
                        // The codes follow InstallReferrerResponse. Every non-OK code yields no
                        // deep link.
                        when (responseCode) {
                            -1 -> QLog.e(
                                TAG,
                                "Play Services disconnected while trying to get the referrer"
                            )
                            1 -> QLog.e(
                                TAG,
                                "Failed to connect to Play Store to get the referrer"
                            )
                            2 -> QLog.e(TAG, "Referrer API not supported on device")
                            3 -> QLog.e(
                                TAG,
                                "Unknown error while trying get the referrer"
                            )
                            else -> QLog.e(
                                TAG,
                                "Unknown error while trying to get the referrer"
                            )
                        }
                        callback.onDeepLinkAvailable(null, null)
                    }
                    referrerClient.endConnection()
                }

                // A dropped service connection before setup finished is reported as having no deep link.
                override fun onInstallReferrerServiceDisconnected() {
                    if (!delivered) {
                        delivered = true
                        callback.onDeepLinkAvailable(null, null)
                    }
                }
            })
        } catch (e: SecurityException) {
            QLog.e(TAG, "Security exception while logging referrer", e)
            callback.onDeepLinkAvailable(null, null)
        }
    }

    // Holder for the outputs of parsing the referrer.
    internal class ParsedReferrer(val deepLinkUrl: String?, val queryParams: QJSONObject, val error: String)

    // Parses the referrer from Play Store.
    internal fun parseReferrer(referrerString: String?): ParsedReferrer {
        var deepLinkUrl: String? = null
        val queryParams = QJSONObject()
        var uri: Uri? = null
        /**
         * This stays empty unless the referrer matched neither form. An empty value means a deep
         * link was found.
         */
        var error = ""

        /**
         * A full http(s) Quora URL is used as the deep link. Its own query params are still
         * collected below, and a qurl among them replaces it.
         */
        if (referrerString != null
            && (URLUtil.isHttpsUrl(referrerString) || URLUtil.isHttpUrl(referrerString))
            && QHost.isInQuoraDomain(referrerString)
        ) {
            // If the referrer is a URL, we can directly extract a deep link from it.
            deepLinkUrl = referrerString
            uri = Uri.parse(referrerString)
        } else if (referrerString?.contains(QUORA_URL_KEY) == true) {
            uri = Uri.parse("https://www.caldavia.com/?$referrerString")
        } else {
            // The last resort is to log an error message with no deep link
            error = "No referrer found"
        }

        if (uri != null) {
            for (queryName in uri.queryParameterNames) {
                if (queryName == QUORA_URL_KEY) {
                    // The qurl key has a deep link, so we don't need to treat it as a normal query param.
                    val qurl = uri.getQueryParameter(QUORA_URL_KEY)
                    // A qurl outside Quora domains is dropped. It is also not added to
                    // queryParams.
                    if (qurl != null && QHost.isInQuoraDomain(qurl)) {
                        deepLinkUrl = qurl
                    }
                } else {
                    queryParams.put(queryName, uri.getQueryParameter(queryName))
                }
            }
        }
        return ParsedReferrer(deepLinkUrl, queryParams, error)
    }

    // Parse the referrer data, log it, and pass a deep link back to the callback.
    // This function handles step 2 and 3 from the process described in documentation for getAndLogPlayStoreReferrer.
    internal fun parseAndLogReferrer(
        referrerString: String?,
        referrerClickTime: Long,
        referrerInstallTime: Long,
        callback: DeepLinkHandler.DeepLinkProcessedCallback
    ) {
        var deepLinkUrl: String? = null
        // These defaults mean an exception still delivers a null URL and empty params.
        var queryParams = QJSONObject()
        var error: String

        try {
            val referrer = parseReferrer(referrerString)
            deepLinkUrl = referrer.deepLinkUrl
            queryParams = referrer.queryParams
            error = referrer.error

            // Log the referrer to the backend
            val jsonData = QJSONObject()
            jsonData.put("action", "log_play_store_referral")
            jsonData.put("referrer", referrerString)
            jsonData.put("referrerClick", referrerClickTime)
            jsonData.put("referrerInstall", referrerInstallTime)
            jsonData.put("launch_url", deepLinkUrl)
            jsonData.put("logging_data", queryParams)
            jsonData.put("error", error)
            // The callback below does not wait for this call. The pending flag is cleared only in
            // onFinish.
            QNetworkCalls.callApi(jsonData, object : QNetworkCalls.QApiCallback {
                override fun onFinish(data: JSONObject) {
                    QKeyValueStore.setBoolean(PENDING_REFERRER_LOGGING_KEY, false)
                    QLog.e(TAG, "Successfully logged Play Store referrer")
                }

                override fun onFailure() {
                    QLog.e(
                        TAG,
                        "API error while sending Play Store referrer data to server"
                    )
                }
            })

            // Log the error if the referrer didn't yield a deep link.
            if (error.isNotEmpty()) {
                QLog.e(TAG, "Error opening app through Play Store referrer: $error")
            }
        } catch (e: Exception) {
            // Don't let any exceptions in this code prevent the app from running normally
            QLog.e(TAG, e.message, e)
        }

        // This is reached even after an exception, so deep link handling continues whether or not
        // logging worked.
        callback.onDeepLinkAvailable(deepLinkUrl, queryParams)
    }
}
