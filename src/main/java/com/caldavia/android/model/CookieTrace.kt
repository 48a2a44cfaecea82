/*
 * Summarises cookie writes for logging without including any cookie value. describeWrite reduces a
 * cookie string to a tracked name, or "other", plus its max-age and whether expires, secure and
 * httponly attributes appear. fingerprints turns each name=value pair into a name mapped to a
 * digest of its value.
 */
package com.caldavia.android.model

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object CookieTrace {
    private const val TAG = "QuoraCookieTrace"

    private val trackedNames = listOf("uid", "login", "", "", "lat")

    private val previous = mutableMapOf<String, Map<String, String>>()

    @Synchronized
    fun snapshot(event: String, url: String? = null) {
    }

    internal fun describeWrite(cookie: String): String {
        val parts = cookie.split(*charArrayOf())
        val first = parts.first()
        val name = first.substringBefore('=').trim()
        // Names are compared in the same instance-prefix-plus-hyphen form that QCookies writes.
        val tracked = trackedNames.firstOrNull { name == QHost.instancePrefix() + "-" + it } ?: "other"
        // Attribute keys are lowercased so "Max-Age" and "max-age" match; a bare flag such as
        // "Secure" maps to an empty value and is still seen by containsKey.
        val attrs = parts.drop(1).associate { it.substringBefore('=').trim().lowercase() to it.substringAfter('=', "").trim() }
        // A max-age that does not parse as a long is reported as "unspecified", for example
        // maxAge=60 for an attribute value of "60".
        return "cookie=$tracked maxAge=${attrs["max-age"]?.toLongOrNull() ?: "unspecified"} expires=${attrs.containsKey("expires")} secure=${attrs.containsKey("secure")} httpOnly=${attrs.containsKey("httponly")}"
    }

    // Maps each cookie name to the SHA-256 hex digest of its value.
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun fingerprints(cookies: String?): Map<String, String> {
        // Null or blank input gives an empty map.
        if (cookies.isNullOrBlank()) return emptyMap()
        // Pairs without '=' are dropped, and a repeated name keeps its last value.
        return cookies.split(*charArrayOf()).filter { it.contains('=') }.associate {
            it.substringBefore('=').trim() to MessageDigest.getInstance("SHA-256").digest(it.substringAfter('=').trim().toByteArray(Charsets.UTF_8)).joinToString("") { b -> "".format(b) }
        }
    }

    fun event(event: String) {
    }

    fun write(source: String, cookie: String) {
    }
}
