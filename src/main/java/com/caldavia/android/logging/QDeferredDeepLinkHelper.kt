/*
 * Keeps one pending deep link and its source in QKeyValueStore under a fixed key until
 * clearDeepLink removes it.
 */
package com.caldavia.android.logging

import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import org.json.JSONException
import org.json.JSONObject

object QDeferredDeepLinkHelper {
    private const val DEFERRED_DEEP_LINK_KEY = "deferred_deep_link"
    private val TAG: String = QUtil.makeTagName(QDeferredDeepLinkHelper::class.java)

    /**
     * A null link or source leaves that field out, because org.json removes a key that is put with
     * null. A JSON error is logged and nothing is stored.
     */
    @JvmStatic
    fun trackDeepLink(link: String?, source: String?) {
        val deepLink = JSONObject()
        try {
            deepLink.put("link", link)
            deepLink.put("source", source)
            QKeyValueStore.setJSONObject(DEFERRED_DEEP_LINK_KEY, deepLink)
        } catch (e: JSONException) {
            QLog.e(TAG, "Error creating JSONObject in trackDeepLink", e)
        }
    }

    fun getDeepLink(): JSONObject? = QKeyValueStore.getJSONObject(DEFERRED_DEEP_LINK_KEY)

    fun clearDeepLink() {
        QKeyValueStore.remove(DEFERRED_DEEP_LINK_KEY)
    }
}
