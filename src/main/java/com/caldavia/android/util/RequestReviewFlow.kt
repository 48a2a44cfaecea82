/*
 * Prepares an in-app review prompt for an activity. It asks the review manager for a ReviewInfo up
 * front, then registers a handler that launches the review flow when a REQUEST_REVIEW message
 * arrives. The ReviewInfo lives only in the variable captured by both callbacks.
 */
package com.caldavia.android.util

import android.app.Activity

import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.caldavia.android.logging.ApiLogs
import com.caldavia.android.messages.MessageDict
import com.caldavia.android.messages.QMessageBroadcaster

object RequestReviewFlow {

    fun setup(activity: Activity) {
        val reviewManager = ReviewManagerFactory.create(activity)
        // Stays null until the request succeeds; a message arriving before then, or after a failed
        // request, is only logged.
        var reviewInfo: ReviewInfo? = null
        reviewManager.requestReviewFlow().addOnCompleteListener { request: Task<ReviewInfo> ->
            if (request.isSuccessful) {
                reviewInfo = request.result
            }
        }
        QMessageBroadcaster.register(MessageDict.REQUEST_REVIEW) { _, _ ->
            if (reviewInfo == null) {
                QLog.w(TAG, "ReviewInfo object is null when requesting review flow")
                return@register
            }

            reviewManager.launchReviewFlow(activity, reviewInfo!!)
                    .addOnFailureListener { e: Exception ->
                        QLog.e(TAG, "In-app review prompt request returned with failure. $e")
                        ApiLogs.logRequestReviewStep("failed")
                    }
                    .addOnCompleteListener {
                        // A complete listener runs after failure as well as success, so a failed
                        // launch logs both "failed" and "requested".
                        ApiLogs.logRequestReviewStep("requested")
                    }
        }
    }

    private val TAG = QUtil.makeTagName(RequestReviewFlow::class.java)
}
