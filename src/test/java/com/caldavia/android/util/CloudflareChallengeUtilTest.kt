/*
 * Builds 403 WebResourceResponses with chosen headers and checks that
 * responseHasCloudflareChallenge is true for a lowercase cf-mitigated header with the value
 * challenge, and false otherwise.
 */
package com.caldavia.android.util

import android.webkit.WebResourceResponse
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudflareChallengeUtilTest {
    /**
     * The body stream is null; only the headers matter to the check.
     */
    private fun response(headers: Map<String, String>) =
        WebResourceResponse("text/html", "utf-8", 403, "Forbidden", headers, null)

    @Test
    fun onlyTheExactChallengeHeaderCounts() {
        assertTrue(CloudflareChallengeUtil.responseHasCloudflareChallenge(response(mapOf("cf-mitigated" to "challenge"))))
        // The header name is matched case-sensitively, so CF-Mitigated does not count.
        assertFalse(CloudflareChallengeUtil.responseHasCloudflareChallenge(response(mapOf("CF-Mitigated" to "challenge"))))
        assertFalse(CloudflareChallengeUtil.responseHasCloudflareChallenge(response(mapOf("cf-mitigated" to "block"))))
    }
}
