/*
 * Builds small JSON payloads for single user and install events and hands each one to
 * QLogTools.log under a fixed API constant. Most methods fill a fresh QJSONObject with their
 * arguments under fixed keys. The Facebook referrer path instead logs from inside an asynchronous
 * deferred app link fetch. No state is kept between calls.
 */
package com.caldavia.android.logging

import com.facebook.applinks.AppLinkData
import com.caldavia.android.Quora
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QUtil
import org.json.JSONException
import org.json.JSONObject

object ApiLogs {

    val TAG = QUtil.makeTagName(ApiLogs::class.java)

    fun logFacebookReferrer() {
        // The callback can run after this method returns. When there is no deferred link,
        // appLinkData is null and nothing is tracked or logged.
        AppLinkData.fetchDeferredAppLinkData(Quora.getContext(), { appLinkData: AppLinkData? ->
            if (appLinkData != null) {
                val json = QJSONObject()
                val deepLinkUrl = appLinkData.targetUri
                // The link is tracked with source "facebook" before the referral event is logged.
                QDeferredDeepLinkHelper.trackDeepLink(deepLinkUrl.toString(), "facebook")
                json.put("url", deepLinkUrl)
                QLogTools.log(API.LOG_FB_APP_INSTALL_REFERRAL, json)
            }
        })
    }

    fun logTabBarTabPress(tabBarTabName: String?) {
        val json = QJSONObject()
        json.put("bottombar_tab_name", tabBarTabName)
        QLogTools.log(API.BOTTOMBAR_TAB_PRESS, json)
    }

    @JvmStatic
    fun logSwitcherTabPress(tabBarTabName: String?, switcherTabName: String?, url: String?, index: Int, gesture: String?) {
        val json = QJSONObject()
        json.put("bottombar_tab_name", tabBarTabName)
        json.put("switcher_tab_name", switcherTabName)
        json.put("url", url)
        json.put("index", index)
        json.put("gesture", gesture)
        QLogTools.log(API.SWITCHER_TAB_PRESS, json)
    }

    @JvmStatic
    fun logKochavaInstallAttribution(attribution: JSONObject) {
        // The caller's attribution object is logged as it is, with no keys added.
        QLogTools.log(API.LOG_KOCHAVA_INSTALL_ATTRIBUTION, attribution)
    }

    fun logRequestReviewStep(step: String?) {
        val params = QJSONObject()
        params.put("step", step)
        QLogTools.log(API.LOG_REQUEST_REVIEW_STEP, params)
    }

    @Throws(JSONException::class)
    fun logFixForLogin(value: Double, percent: Double) {
        val params = QJSONObject()
        params.put("value", value)
        params.put("percent", percent)
        QLogTools.log(API.LOG_USE_FIX_FOR_LOGIN, params)
    }
}
