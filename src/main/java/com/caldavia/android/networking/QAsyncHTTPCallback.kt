package com.caldavia.android.networking

/**
 * Only onSuccess is required; onFailure defaults to a no-op, and onProgress is final and does
 * nothing.
 */
abstract class QAsyncHTTPCallback {
    /**
     * Called if the HTTP request is successful.
     * @param requestBody  The response text.
     */
    abstract fun onSuccess(requestBody: String?)

    /**
     * Called if the HTTP request fails.
     */
    open fun onFailure() {}

    /**
     * Called if the download progresses.
     * @param progress   The current progress.
     */
    fun onProgress(progress: Int) {}
}
