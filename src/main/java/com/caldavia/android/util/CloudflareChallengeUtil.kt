/*
 * Reports whether a WebView response is a Cloudflare challenge by finding an exact, case-sensitive
 * match of both header name and value.
 */
package com.caldavia.android.util

import android.webkit.WebResourceResponse

object CloudflareChallengeUtil {
    private const val HEADER_KEY = "cf-mitigated"
    private const val HEADER_VALUE = "challenge"

    fun responseHasCloudflareChallenge(response: WebResourceResponse): Boolean {
        return response.responseHeaders.any { (k, v) ->
            k == HEADER_KEY && v == HEADER_VALUE
        }
    }
}
