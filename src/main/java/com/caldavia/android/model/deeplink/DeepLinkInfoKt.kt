/*
 * Returns a copy of a Uri without every query pair whose decoded name equals key, keeping the
 * other pairs' encoding and order.
 */
@file:JvmName("DeepLinkInfoKt")

package com.caldavia.android.model.deeplink

import android.net.Uri

// Remove a single query parameter from Uri.
internal fun Uri.withoutQueryParameter(key: String): Uri {
    val uri = this
    val queryString = uri.encodedQuery ?: return uri
    val builder = buildUpon()

    val updatedQueryString =
        queryString
            .split("&")
            .filter {
                val param = Uri.decode(it.substringBefore("="))
                param != key
            }
            .joinToString("&")

    // An empty result becomes a null query, so no bare "?" remains.
    return builder
        .encodedQuery(updatedQueryString.ifEmpty { null })
        .build()
}
