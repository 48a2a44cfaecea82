/*
 * Reads the Google Play Services advertising ID and limit-ad-tracking flag, along with the
 * device's ANDROID_ID, on a background thread. On the UI thread it then reports whichever values
 * were found to the server under the log_mobile_advertising_id action. doInBackground writes under
 * the companion's key constants, and onPostExecute reads the same keys back.
 */
package com.caldavia.android.util

import android.content.Context
import android.os.AsyncTask
import android.provider.Settings
import android.text.TextUtils
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.caldavia.android.networking.QNetworkCalls
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.lang.ref.WeakReference

class AdvertisingIDTask(context: Context) : AsyncTask<Void, Int, QJSONObject>() {

    /**
     * Held weakly so the pending task does not keep the context alive; if the context is gone, the
     * background step returns an empty object and nothing is sent.
     */
    private val mContext: WeakReference<Context> = WeakReference(context)

    override fun doInBackground(vararg voids: Void?): QJSONObject {
        val context = mContext.get()
        val json = QJSONObject()
        if (context != null) {
            try {
                // This is a blocking call, which is why it runs in doInBackground; any of the
                // caught exceptions leaves the opted-out and advertising-ID keys unset.
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                json.put(OPTED_OUT_KEY, adInfo.isLimitAdTrackingEnabled)
                json.put(ADVERTISING_ID_KEY, adInfo.id)
            } catch (e: GooglePlayServicesNotAvailableException) {
                QLog.e(TAG, "Advertising ID: Client does not have GMS")
            } catch (e: GooglePlayServicesRepairableException) {
                QLog.e(TAG, "Advertising ID: Client has not initialized GMS")
            } catch (e: IOException) {
                QLog.e(TAG, "Advertising ID: IO error while trying to get advertising ID")
            }
            // Placed outside the try, so the ANDROID_ID is still recorded when the Play Services
            // lookup fails.
            json.put(APP_AD_ID_KEY, Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
        }
        return json
    }

    override fun onPostExecute(result: QJSONObject?) {
        result ?: return
        val advertiserId = result.optString(ADVERTISING_ID_KEY)
        val appAdId = result.optString(APP_AD_ID_KEY)
        mContext.get() ?: return

        // Report the advertising IDs to the server
        val json = QJSONObject()
        json.put("action", "log_mobile_advertising_id")
        // Empty values are left out of the request instead of being sent as blank strings.
        if (!TextUtils.isEmpty(advertiserId)) {
            json.put(ADVERTISING_ID_KEY, advertiserId)
        }
        if (!TextUtils.isEmpty(appAdId)) {
            json.put(APP_AD_ID_KEY, appAdId)
        }
        // The flag is present only when the Play Services lookup succeeded; a value that cannot be
        // read as a boolean stops the whole report.
        if (result.has(OPTED_OUT_KEY)) {
            try {
                json.put(OPTED_OUT_KEY, result.getBoolean(OPTED_OUT_KEY))
            } catch (e: JSONException) {
                QLog.e(TAG, "JSONException:", e)
                return
            }
        }
        QNetworkCalls.callApi(json, object : QNetworkCalls.QApiCallback {
            override fun onFinish(data: JSONObject) {
                QLog.i(TAG, "Successfully sent advertising ID")
            }

            override fun onFailure() {
                QLog.e(TAG, "Failed to send advertising ID to server")
            }
        })
    }

    companion object {

        val TAG = QUtil.makeTagName(AdvertisingIDTask::class.java)
        const val ADVERTISING_ID_KEY = "advertising_id"
        const val APP_AD_ID_KEY = "app_ad_id"
        const val OPTED_OUT_KEY = "opted_out"
    }
}
