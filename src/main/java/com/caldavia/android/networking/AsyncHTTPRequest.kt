package com.caldavia.android.networking

import com.caldavia.android.util.QJSONObject

/**
 * An interface for making HTTP requests.
 */
interface AsyncHTTPRequest {

    fun setPostParams(postParams: QJSONObject?)

    /**
     * Callers set post params and the callback before calling run.
     */
    fun run(vararg voids: Void?)

    fun setCallback(callback: QAsyncHTTPCallback?)
}
