/*
 * Shares a link to Facebook when the page sends SHARE_FACEBOOK, and logs each successful share to
 * the server. The handler creates a ShareDialog on the controller's activity and a new
 * CallbackManager. It registers the share outcome callback with that manager under
 * RequestCodes.FACEBOOK_SHARE, then adds a one-time result handler so the activity result reaching
 * the base activity is passed on to the manager. All of this wiring happens before the dialog is
 * shown, so the result has a receiver when it comes back.
 */
package com.caldavia.android.messages

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.caldavia.android.networking.QNetworkCalls
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import org.json.JSONObject
import com.caldavia.android.model.RequestCodes

/**
 * Facebook share Message Handler
 */
object QShareMessageHandler {
    private val TAG = QUtil.makeTagName(QShareMessageHandler::class.java)

    fun registerCallbacks() {
        QMessageBroadcaster.register(
            MessageDict.SHARE_FACEBOOK
        ) { data, webViewController ->
            val url = data.getString("url")
            // A controller with no base activity cannot receive the share result, so the message
            // is dropped and nothing is shown.
            val baseActivity = webViewController.qBaseActivity ?: return@register
            // Each share gets its own manager, and only the result handler added below feeds it.
            val callbackManager = CallbackManager.Factory.create()
            val shareDialog =
                ShareDialog(webViewController.activity as Activity)
            shareDialog.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
                override fun onSuccess(result: Sharer.Result) {
                    // The share is logged without waiting for the outcome: neither API callback
                    // acts on the reply, so a failed log does not affect the share flow.
                    QNetworkCalls.callApi(
                        QJSONObject().apply {
                            put("action", "share_log_facebook")
                            // Both fields are optional and do not throw when missing, unlike url
                            // above, which throws a JSONException that the broadcaster catches and
                            // logs.
                            put("share_type", data.optString("share_type"))
                            put("target", data.optJSONObject("target"))
                        },
                        object : QNetworkCalls.QApiCallback {
                            override fun onFinish(data: JSONObject) {

                            }

                            override fun onFailure() {

                            }
                        }
                    )

                    QLog.i(TAG, "Successfully shared to Facebook")
                }

                override fun onCancel() {
                    QLog.i(TAG, "Facebook share cancelled")
                }

                override fun onError(error: FacebookException) {
                    QLog.e(TAG, "Facebook share error", error)

                    // A page-supplied error_message takes priority over the SDK's text. For
                    // example, data without error_message and an error whose localized message is
                    // X shows a toast reading X.
                    val errorMessage = data.optString("error_message", error.localizedMessage)
                    QUtil.safeToast(errorMessage)
                }
            }, RequestCodes.FACEBOOK_SHARE)
            // One handler per request code: a later share replaces it, and it is removed once called.
            baseActivity.addOneTimeResultHandler(RequestCodes.FACEBOOK_SHARE) { requestCode: Int, resultCode: Int, data: Intent? ->
                callbackManager.onActivityResult(requestCode, resultCode, data)
            }
            // If link content cannot be shown, no dialog appears, but the callback and the
            // one-time result handler stay registered.
            if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                val linkContent = ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build()
                shareDialog.show(linkContent)
            }
        }
    }
}
