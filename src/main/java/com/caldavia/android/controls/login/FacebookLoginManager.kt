/*
 * Runs a two-stage Facebook login and reports the outcome to a web view's JavaScript callback. A
 * read-permission login comes first. If publishPermissions is non-empty it is followed by a
 * publish-permission login, and then a Graph "me" request supplies the user id. onCreate must run
 * before a login starts so the read CallbackManager exists. The hosting activity forwards results
 * through onActivityResultCb, which routes them to the publish manager once it exists and
 * otherwise to the read manager. The web view controller and publishPermissions live in the
 * companion, so every instance shares them.
 */
package com.caldavia.android.controls.login

import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginResult
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.util.LazyStringBuilder
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import org.json.JSONObject
import java.lang.ref.WeakReference

class FacebookLoginManager(private val activity: QBaseActivity) : QBaseActivity.ActivityResultHandler {

    /**
     * Created only when a read login succeeds and publish permissions remain to be requested.
     * While it is non-null, activity results go here instead of to the read manager.
     */
    private var publishCallbackManager: CallbackManager? = null
    private var readCallbackManager: CallbackManager? = null

    /**
     * Resolves the companion's weak reference on each access. It yields null if
     * setFragmentInterface was never called or the controller has been collected.
     */
    private val webViewController: QWebViewController?
        get() = if (mWebViewController != null) mWebViewController!!.get() else null

    fun onCreate() {
        readCallbackManager = CallbackManager.Factory.create()
        // Cleared so that results route to the read manager until a new publish step begins.
        publishCallbackManager = null
        // Applies the default only when nothing is set. Because this is companion state, a list
        // assigned earlier is kept, including an empty one.
        if (publishPermissions == null) {
            publishPermissions = listOf("publish_actions")
        }

        // All three outcomes call finishFacebookLogin, so the web view is still answered when
        // publish permissions are declined or fail. The Graph request then uses whatever token is
        // current at that point.
        val publishCallback = object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                finishFacebookLogin(webViewController)
            }

            override fun onCancel() {
                finishFacebookLogin(webViewController)
            }

            override fun onError(e: FacebookException) {
                QLog.e(TAG, "Calling onError for FB publish permissions")
                finishFacebookLogin(webViewController)
            }
        }

        com.facebook.login.LoginManager.getInstance().registerCallback(readCallbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        // With the default listOf("publish_actions") a second login starts. With
                        // an empty list the Graph request runs at once.
                        val shouldRequestPublishPermissions = publishPermissions != null && publishPermissions!!.isNotEmpty()
                        if (shouldRequestPublishPermissions) {
                            publishCallbackManager = CallbackManager.Factory.create()
                            com.facebook.login.LoginManager.getInstance().registerCallback(publishCallbackManager, publishCallback)
                            com.facebook.login.LoginManager.getInstance().logInWithPublishPermissions(activity, publishPermissions)
                        } else {
                            finishFacebookLogin(webViewController)
                        }
                    }

                    // A cancelled or failed read login only logs, so the JavaScript callback is
                    // never invoked in that case.
                    override fun onCancel() {
                        QLog.i(TAG, "Calling onCancel for FB read permissions")
                    }

                    override fun onError(exception: FacebookException) {
                        QLog.e(TAG, "Calling onError for FB read permissions with exception " + exception?.message)
                    }
                })
    }

    /**
     * The parameter shadows the property. The controller is captured once, when the call is made,
     * not when the response arrives.
     */
    private fun finishFacebookLogin(webViewController: QWebViewController?) {
        GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(), object : GraphRequest.GraphJSONObjectCallback {
            override fun onCompleted(json: JSONObject?, response: GraphResponse?) {
                if (json != null) {
                    val builder = LazyStringBuilder()
                    val provider = QKeyValueStore.getString(OAUTH_PROVIDER_KEY)
                    val callback_id = QKeyValueStore.getString(OAUTH_CALLBACK_ID_KEY)
                    val expiresIn = AccessToken.getCurrentAccessToken()?.expires?.time

                    // Builds a JavaScript-style object literal with single-quoted values. The
                    // expiry is the token's expiration Date as milliseconds since the epoch.
                    builder.append("{")
                    builder.append("'$SUCCESS_KEY': true, ")
                    builder.append("'$PROVIDER_KEY': '" + provider + "', ")
                    builder.append("'$TOKEN_KEY': '" + (AccessToken.getCurrentAccessToken()?.token ?: null) + "', ")
                    builder.append("'$FBUID_KEY': '" + json.optString("id") + "', ")
                    builder.append("'$EXPIRATION_MS_KEY': '" + expiresIn + "'")
                    builder.append("}")

                    // Without a stored callback id or a live controller, the result is dropped
                    // without logging.
                    if (callback_id != null && webViewController != null) {
                        webViewController.invokeJavaScriptCallback(callback_id, builder)
                    }
                } else if (response != null) {
                    QLog.e(this, response.error?.errorMessage ?: null)
                }
            }
        }).executeAsync()
    }

    /**
     * Once a publish step has created its manager, read results are no longer delivered, until
     * onCreate runs again.
     */
    override fun onActivityResultCb(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (publishCallbackManager == null) {
            if (readCallbackManager != null) {
                readCallbackManager!!.onActivityResult(requestCode, resultCode, intent)
            }
        } else if (publishCallbackManager != null) {
            publishCallbackManager!!.onActivityResult(requestCode, resultCode, intent)
        }
    }

    companion object {
        private val TAG = QUtil.makeTagName(FacebookLoginManager::class.java)

        private const val SUCCESS_KEY = "success"
        private const val PROVIDER_KEY = "provider"
        private const val TOKEN_KEY = "access_token"
        private const val FBUID_KEY = "userID"
        private const val EXPIRATION_MS_KEY = "expiresIn"

        private const val OAUTH_PROVIDER_KEY = "oauthProvider"
        private const val OAUTH_CALLBACK_ID_KEY = "oauthCallbackId"

        /**
         * Held weakly so this manager does not keep the controller alive. It is also shared by all
         * instances.
         */
        private var mWebViewController: WeakReference<QWebViewController>? = null

        /**
         * Public and mutable. It is read when the read login succeeds, not when the login starts.
         */
        var publishPermissions : List<String>? = null

        fun setFragmentInterface(webViewController: QWebViewController) {
            mWebViewController = WeakReference(webViewController)
        }
    }
}
