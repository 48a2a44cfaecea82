package com.caldavia.android.model.deeplink

import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.util.Strings
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import io.branch.referral.Branch
import io.branch.referral.BranchError
import org.json.JSONException
import org.json.JSONObject

object BranchDeepLinkProcessor {

    private const val CANONICAL_URL = "\$canonical_url"
    private const val FALLBACK_URL = "\$fallback_url"
    private const val CUSTOM_DATA = "custom_data"
    const val MATCH_GUARANTEED = "+match_guaranteed"
    const val BRANCH_LINK_DOMAIN = "quora.app.link"
    const val BRANCH_TEST_LINK_DOMAIN = "quora.test-app.link"
    const val BRANCH_HOST = "open"

    /*
    canonicalUrl -- The url of the page where the user intended to go.
    fallbackUrl -- The url of the webpage to load if the content does not exist on the app.
     */
    internal fun getDeepLinkToOpen(canonicalUrl: String?, fallbackUrl: String?): String? {
        // We prioritize the canonicalUrl, but return the fallbackUrl as backup.
        return if (TextUtils.isEmpty(canonicalUrl)) {
            fallbackUrl
        } else {
            canonicalUrl
        }
    }

    fun getBranchDeepLink(activity: AppCompatActivity, callback: DeepLinkHandler.DeepLinkProcessedCallback) {
        val uri = activity.intent.data
        val uriHost = uri?.host

        // Try to parse the deep link manually if it's from the expected Branch domain
        if (BRANCH_LINK_DOMAIN == uriHost || BRANCH_TEST_LINK_DOMAIN == uriHost) {
            // The host matched one of the Branch domains, so uri cannot be null here.
            val canonicalUrl = uri!!.getQueryParameter(CANONICAL_URL)
            val fallbackUrl = uri.getQueryParameter(FALLBACK_URL)
            val linkToOpen = getDeepLinkToOpen(canonicalUrl, fallbackUrl)
            // This is null only when canonical_url is empty and fallback_url is absent. In that
            // case the link goes through the Branch SDK instead.
            if (linkToOpen != null) {
                val queryParams = QJSONObject().apply {
                    // A link read straight from the Branch domain always counts as a guaranteed
                    // match.
                    put(MATCH_GUARANTEED, true)
                }
                callback.onDeepLinkAvailable(linkToOpen, queryParams)
                return
            }
        }

        // Use Branch's built-in API to parse the deep link if we couldn't get it manually
        Branch.getInstance().initSession(
            object : Branch.BranchReferralInitListener {
                override fun onInitFinished(referringParams: JSONObject?, error: BranchError?) {
                    var canonicalUrl: String? = null
                    var fallbackUrl: String? = null
                    var queryParams: QJSONObject? = null
                    if (error == null) {
                        // optString gives "" for a missing key. An empty canonical URL then falls
                        // back to fallbackUrl in getDeepLinkToOpen.
                        canonicalUrl = referringParams?.optString(CANONICAL_URL)
                        try {
                            fallbackUrl = referringParams?.optString(FALLBACK_URL)
                            val customDataString = referringParams?.optString(CUSTOM_DATA)
                            // A blank custom_data becomes "{}", so the constructor gets valid
                            // JSON. Malformed custom_data throws, which leaves queryParams null.
                            val jsonString = if (Strings.isEmptyOrWhitespace(customDataString)) "{}" else customDataString
                            queryParams = QJSONObject(jsonString!!)
                            queryParams.put(MATCH_GUARANTEED, referringParams?.optBoolean(MATCH_GUARANTEED))
                        } catch (e: JSONException) {
                            QLog.e(this, "JSON error while parsing Branch data")
                        }
                    }

                    // On a Branch error both URLs stay null, so the callback receives (null,
                    // null). Each session init answers the callback once.
                    val linkToOpen = getDeepLinkToOpen(canonicalUrl, fallbackUrl)
                    callback.onDeepLinkAvailable(linkToOpen, queryParams)
                }
            },
            uri,
            activity
        )
    }
}
