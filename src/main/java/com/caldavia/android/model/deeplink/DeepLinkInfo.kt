/*
 * Builds a record of one incoming deep link: the init block merges the URI's query parameters into
 * the caller's JSON object, then reads the provider, auto-login keys, match-guarantee flag and
 * deep link id from that merged object. The object passed in is itself modified and kept as
 * uriParams, so URI values replace same-named keys the caller supplied. The stored uri drops
 * track_id. The two auto-login flags start false and change only through their setters.
 */
package com.caldavia.android.model.deeplink

import android.net.Uri
import com.google.android.gms.common.util.Strings
import com.caldavia.android.util.QLog
import org.json.JSONException
import org.json.JSONObject

class DeepLinkInfo (
    uri: Uri,
    provider: DeepLinkHandler.DeepLinkProviders,
    queryParams: JSONObject,
    matchGuaranteed: Boolean = false
) {
    private val uriParams: JSONObject
    private val provider: DeepLinkHandler.DeepLinkProviders
    val mwebAutoLoginKey: String
    val emailAutoLoginKey: String
    private var deepLinkAutoLoginSucceeded = false
    private var attemptedDeepLinkAutoLogin = false
    var isDeepLinkRead = false
    val isMatchGuaranteed: Boolean
    val deepLinkId: String
    val uri: Uri

    fun needsLogin(): Boolean {
        // optBoolean gives false when needs_login is absent.
        return uriParams.optBoolean(NEEDS_LOGIN_KEY)
    }

    fun gotAutoLoginKey(): Boolean {
        return when (provider) {
            // For Branch links either key is enough: "?id=abc" alone yields true here, but false
            // for QUORA_ANDROID, which only checks track_id.
            DeepLinkHandler.DeepLinkProviders.BRANCH -> !Strings.isEmptyOrWhitespace(emailAutoLoginKey) || !Strings.isEmptyOrWhitespace(mwebAutoLoginKey)
            DeepLinkHandler.DeepLinkProviders.QUORA_ANDROID -> !Strings.isEmptyOrWhitespace(mwebAutoLoginKey)
            // Firebase links never count as carrying an auto-login key, even when track_id or id
            // is present.
            DeepLinkHandler.DeepLinkProviders.FIREBASE -> false
        }
    }

    fun getUriParam(key: String): String {
        return uriParams.optString(key)
    }

    fun hasUriParam(key: String): Boolean {
        return uriParams.has(key)
    }

    val providerName: String
        get() = provider.providerName

    fun hasAttemptedDeepLinkAutoLogin(): Boolean {
        return attemptedDeepLinkAutoLogin
    }

    fun hasDeepLinkAutoLoginSucceeded(): Boolean {
        return deepLinkAutoLoginSucceeded
    }

    fun setAttemptedDeepLinkAutoLogin(attemptedDeepLinkAutoLogin: Boolean) {
        this.attemptedDeepLinkAutoLogin = attemptedDeepLinkAutoLogin
    }

    fun setDeepLinkAutoLoginSucceeded(deepLinkAutoLoginSucceeded: Boolean) {
        this.deepLinkAutoLoginSucceeded = deepLinkAutoLoginSucceeded
    }

    companion object {
        private const val FIREBASE_LINK_KEY = "firebase_link"
        private const val NEEDS_LOGIN_KEY = "needs_login"
        private const val TRACK_ID_KEY = "track_id"
        private const val EMAIL_ID_KEY = "id"
        private const val DEEP_LINK_ID_KEY = "deep_link_id"
    }

    init {
        val queryNames = uri.queryParameterNames
        for (queryName in queryNames) {
            try {
                // Runs before anything reads queryParams, so every later lookup sees the URI's
                // values.
                queryParams.put(queryName, uri.getQueryParameter(queryName))
            } catch (e: JSONException) {
                QLog.e(DeepLinkHandler::class.java.name, "JSON error in deep link handler")
            }
        }
        uriParams = queryParams
        var provider = provider
        // A "firebase_link" flag in the query string marks the link as a Firebase link
        if (java.lang.Boolean.parseBoolean(queryParams.optString(FIREBASE_LINK_KEY))) {
            provider = DeepLinkHandler.DeepLinkProviders.FIREBASE
        }
        this.provider = provider
        mwebAutoLoginKey = queryParams.optString(TRACK_ID_KEY)
        emailAutoLoginKey = queryParams.optString(EMAIL_ID_KEY)
        var isGuaranteed = matchGuaranteed
        // Switches on the local provider, which may already be FIREBASE. The matchGuaranteed
        // argument survives only for QUORA_ANDROID; Branch reads "+match_guaranteed" from the
        // merged params, which is false when missing.
        when (provider) {
            DeepLinkHandler.DeepLinkProviders.QUORA_ANDROID -> {}
            DeepLinkHandler.DeepLinkProviders.FIREBASE -> isGuaranteed = false
            DeepLinkHandler.DeepLinkProviders.BRANCH -> isGuaranteed = queryParams.optBoolean(BranchDeepLinkProcessor.MATCH_GUARANTEED)
        }
        isMatchGuaranteed = isGuaranteed
        deepLinkId = queryParams.optString(DEEP_LINK_ID_KEY)

        // Don't add the track_id to the deep link URL otherwise we're giving a token to someone else.
        this.uri = uri.withoutQueryParameter(TRACK_ID_KEY)
    }
}
