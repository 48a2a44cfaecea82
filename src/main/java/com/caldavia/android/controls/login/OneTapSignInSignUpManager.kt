/*
 * Runs Google One Tap sign-in for a QBaseActivity and passes the resulting credential to the app
 * server. trySignInOrSignUp first asks for saved passwords or already authorized Google accounts,
 * and if that request fails it falls back to a sign-up request over all Google accounts. Each
 * launched dialog registers a one-time result handler that leads into onActivityResultCb, which
 * sends an ID token or email/password through QNetworkCalls for parseApiResponse to judge. The
 * SignInClient and requests live in shared fields of this singleton, so trySignInOrSignUp must run
 * before trySignUp, signOut or onActivityResultCb can use the client.
 */
package com.caldavia.android.controls.login

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.BeginSignInResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SavePasswordRequest
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.auth.api.identity.SignInPassword
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.caldavia.android.components.activities.ActionBarContentActivity
import com.caldavia.android.components.activities.ContentActivity
import com.caldavia.android.components.activities.FullScreenActivity
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.model.QCookies
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.networking.QNetworkCalls
import com.caldavia.android.networking.QNetworkCalls.QApiCallback
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import org.json.JSONException
import org.json.JSONObject

object OneTapSignInSignUpManager {
    private val TAG = QUtil.makeTagName(OneTapSignInSignUpManager::class.java)
    /**
     * These request codes tell the three intent-sender flows apart in onActivityResultCb, so they
     * must stay distinct from one another.
     */
    private const val RC_ONE_TAP_SIGN_IN = 24
    private const val RC_ONE_TAP_SIGN_UP = 25
    private const val RC_SAVE_PASSWORD = 26
    /**
     * Set only by trySignInOrSignUp. If it is still null, signOut does nothing and
     * onActivityResultCb gets a null credential, which ends in the "No ID token or password!"
     * failure.
     */
    private var oneTapClient: SignInClient? = null
    private var signInRequest: BeginSignInRequest? = null
    private var signUpRequest: BeginSignInRequest? = null
    private var savePasswordRequest: SavePasswordRequest? = null

    /**
     * Read from QKeyValueStore on every access. When it is null, both flows return without calling
     * handleLoginFailed, so a FullScreenActivity gets no onAutoLoginFinished call.
     */
    private val idKey: String?
        get() = QKeyValueStore.getString("server_google_id")

    /**
     * Reports the failure, then lets only a FullScreenActivity know that auto-login has ended.
     */
    fun handleLoginFailed(qba: QBaseActivity, reason: String?) {
        logOneTapFailure(qba, reason)
        if (qba is FullScreenActivity) {
            qba.onAutoLoginFinished()
        }
    }

    fun trySignInOrSignUp(qba: QBaseActivity) {
        // The client is assigned before the id check, so it exists even when the flow stops for a
        // missing id.
        oneTapClient = Identity.getSignInClient(qba)

        val serverClientId = idKey
        if (serverClientId == null) {
            return
        }
        // Offers saved passwords and Google ID tokens, limited to accounts that already authorized
        // this server client id. Auto-select lets a single match be returned without a chooser.
        signInRequest = BeginSignInRequest.builder()
            .setPasswordRequestOptions(
                BeginSignInRequest.PasswordRequestOptions.builder()
                    .setSupported(true)
                    .build()
            )
            .setGoogleIdTokenRequestOptions(
                BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                    .setSupported(true)
                    .setServerClientId(serverClientId)
                    .setFilterByAuthorizedAccounts(true)
                    .build()
            )
            .setAutoSelectEnabled(true)
            .build()

        // beginSignIn is asynchronous. Both listeners are bound to qba, so they are scoped to that
        // activity's lifecycle.
        oneTapClient?.beginSignIn(signInRequest!!)?.apply {
            addOnSuccessListener(qba) { response: BeginSignInResult ->
                try {
                    qba.startIntentSenderForResult(
                        response.pendingIntent.intentSender,
                        RC_ONE_TAP_SIGN_IN,
                        null,
                        0,
                        0,
                        0,
                        null
                    )
                    // The handler is registered only after the dialog starts. If
                    // startIntentSenderForResult throws, no handler exists and the catch reports
                    // the failure.
                    qba.addOneTimeResultHandler(RC_ONE_TAP_SIGN_IN) { requestCode, resultCode, data ->
                        onActivityResultCb(qba, requestCode, resultCode, data)
                    }
                } catch (e: IntentSender.SendIntentException) {
                    handleLoginFailed(qba, "Couldn't start SignInRequest UI: ${e.message}")
                }
            }
            // Any failure here, not just a lack of saved credentials, falls through to sign-up.
            addOnFailureListener(qba) { e ->
                QLog.d(TAG, "No saved credentials found. Launch the One Tap sign-up flow e=${e.localizedMessage}")
                // No saved credentials; fall back to the sign-up flow, which shows all Google Accounts.
                trySignUp(qba)
            }
        }
    }

    private fun trySignUp(qba: QBaseActivity) {
        val serverClientId = idKey
        if (serverClientId == null) {
            return
        }

        // The sign-up request asks only for ID tokens, sets no password option and no auto-select,
        // and does not filter accounts, so the user picks from every Google account.
        signUpRequest = BeginSignInRequest.builder()
            .setGoogleIdTokenRequestOptions(
                BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                    .setSupported(true)
                    .setServerClientId(serverClientId)
                    .setFilterByAuthorizedAccounts(false)
                    .build()
            )
            .build()

        oneTapClient?.beginSignIn(signUpRequest!!)?.apply {
            addOnSuccessListener(qba) { response: BeginSignInResult ->
                try {
                    qba.startIntentSenderForResult(
                        response.pendingIntent.intentSender,
                        RC_ONE_TAP_SIGN_UP,
                        null,
                        0,
                        0,
                        0
                    )
                    qba.addOneTimeResultHandler(RC_ONE_TAP_SIGN_UP) { requestCode, resultCode, data ->
                        onActivityResultCb(qba, requestCode, resultCode, data)
                    }
                } catch (e: IntentSender.SendIntentException) {
                    handleLoginFailed(qba, "Couldn't start signUp UI: ${e.message}")
                }
            }
            // A failure here ends the whole attempt. No further fallback follows.
            addOnFailureListener(qba) { e ->
                // No Google Accounts found.
                handleLoginFailed(qba, "No Google Accounts found for sign up: ${e.message}")
            }
        }
    }

    /**
     * Dispatches on requestCode. Codes other than the three listed are ignored.
     */
    internal fun onActivityResultCb(qba: QBaseActivity, requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RC_ONE_TAP_SIGN_IN, RC_ONE_TAP_SIGN_UP -> {
                try {
                    // resultCode is not checked for sign-in and sign-up. A cancelled or failed
                    // dialog is detected through the ApiException thrown here.
                    val credential = oneTapClient?.getSignInCredentialFromIntent(data)
                    val idToken = credential?.googleIdToken
                    val username = credential?.id
                    val password = credential?.password
                    // An ID token wins over a password when both are present. A username without a
                    // password counts as failure.
                    when {
                        idToken != null -> {
                            // Got an ID token from Google. Use it to authenticate with server.
                            signInSignUpWithGoogleIdToken(qba, idToken)
                        }
                        username != null && password != null -> {
                            // Got a credential from Google. We will try to log in
                            // with username and password silently.
                            autoLoginWithEmail(qba, username, password)
                        }
                        else -> {
                            handleLoginFailed(qba, "No ID token or password!")
                        }
                    }
                } catch (e: ApiException) {
                    // Every ApiException ends in handleLoginFailed. Only the reason text depends
                    // on the status code.
                    when (e.statusCode) {
                        CommonStatusCodes.CANCELED ->
                            handleLoginFailed(qba, "One-tap dialog was closed by user.")
                        CommonStatusCodes.NETWORK_ERROR ->
                            handleLoginFailed(qba, "One-tap encountered a network error.")
                        else ->
                            handleLoginFailed(qba, "Couldn't get credential from result.")
                    }
                }
            }
            // The save-password result is only logged and has no effect on login state.
            RC_SAVE_PASSWORD -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        QLog.d(TAG, "save password successfully")
                    }
                    Activity.RESULT_CANCELED -> {
                        QLog.d(TAG, "password saving was cancelled")
                    }
                    else -> QLog.d(TAG, "password saving with resultCode=$resultCode")
                }
            }
        }
    }

    /**
     * Sends the One Tap password credential to the server as a silent email/password login through
     * the same API path used for token login.
     */
    private fun autoLoginWithEmail(qba: QBaseActivity, email: String, password: String) {
        val dataMap = QJSONObject().apply {
            put("action", "email_password_auto_login")
            put("email", email)
            put("password", password)
        }
        sendAuthToServer(qba, dataMap)
    }

    /**
     * subdomain is added only when the visible fragment has a web view controller. current_url is
     * added for any ContentActivity.
     */
    private fun signInSignUpWithGoogleIdToken(qba: QBaseActivity, idToken: String) {
        val dataMap = QJSONObject().apply {
            put("action", "google_sign_in_sign_up_with_id_token")
            put("google_id_token", idToken)
            if (qba is ContentActivity) {
                qba.currentlyVisibleFragment
                    ?.webViewController
                    ?.let { put("subdomain", it.subdomain) }
                put("current_url", qba.url)
            }
        }
        sendAuthToServer(qba, dataMap)
    }

    /**
     * onFinish covers every parsed response, including server-side rejections, which
     * parseApiResponse sorts out. onFailure covers only call errors.
     */
    private fun sendAuthToServer(qba: QBaseActivity, dataMap: QJSONObject) {
        QNetworkCalls.callApi(dataMap, object : QApiCallback {
            override fun onFinish(data: JSONObject) {
                parseApiResponse(qba, data)
            }
            override fun onFailure() {
                handleLoginFailed(qba, "API call error in ont tap")
            }
        })
    }

    /**
     * Login succeeds only when "result" equals "success". In that case login state is set before
     * the success is logged and the redirect cookie is written.
     */
    internal fun parseApiResponse(qba: QBaseActivity, data: JSONObject) {
        try {
            if ("success" == data.getString("result")) {
                LoginManager.setLoginState(true, false, qba)
                logSignInSucceed(qba)
                setLoginRedirectCookie(qba)
            } else {
                handleLoginFailed(qba, "Error from api call: ${data.optString("code")}")
                // A rejected credential also signs out of the One Tap client.
                signOut()
            }
        } catch (e: JSONException) {
            logOneTapFailure(qba, "Api call JSONException: $e")
        }
    }

    private fun setLoginRedirectCookie(qba: QBaseActivity) {
        // Only an ActionBarContentActivity supplies the redirect URL.
        if (qba is ActionBarContentActivity) {
            QCookies.setCookie("login_redirect_url", qba.url)
        }
    }

    fun signOut() {
        oneTapClient?.signOut()
    }

    /**
     * Only stores the request. Nothing is shown until doSavePassword runs with an activity.
     */
    fun savePassword(email: String, password: String) {
        savePasswordRequest = SavePasswordRequest.builder()
            .setSignInPassword(SignInPassword(email, password)).build()
    }

    /**
     * If qba is null, the stored request is kept for a later call.
     */
    fun doSavePassword(qba: QBaseActivity?) {
        if (qba == null) {
            return
        }
        // The block runs only when a request is stored.
        savePasswordRequest?.apply {
            Identity.getCredentialSavingClient(qba).savePassword(savePasswordRequest!!)
                .addOnSuccessListener {
                    qba.startIntentSenderForResult(
                        it.pendingIntent.intentSender,
                        RC_SAVE_PASSWORD,
                        null,
                        0,
                        0,
                        0,
                        null
                    )
                    qba.addOneTimeResultHandler(RC_SAVE_PASSWORD) { requestCode, resultCode, data ->
                        onActivityResultCb(
                            qba,
                            requestCode,
                            resultCode,
                            data
                        )
                    }
                }
                .addOnFailureListener(qba) {
                    QLog.e(
                        TAG,
                        Exception("savePassword failed e=$it")
                    )
                }
            // Cleared right after the save call is issued, before its async result arrives, so
            // each stored request is submitted at most once.
            savePasswordRequest = null
        }
    }

    private fun logSignInSucceed(qba: QBaseActivity) {
        logOneTapResult(qba, true, null)
    }

    /**
     * Logs the reason locally as an exception, then reports it to the server as a failed result.
     */
    internal fun logOneTapFailure(qba: QBaseActivity, reason: String?) {
        QLog.e(TAG, Exception(reason))
        logOneTapResult(qba, false, reason)
    }

    /**
     * deeplink is true for any activity that is not a FullScreenActivity. For example, a failed
     * sign-in from a ContentActivity sends success=false, deeplink=true and the reason.
     */
    private fun logOneTapResult(qba: QBaseActivity, loginSucceed: Boolean, errorReason: String?) {
        val dataMap = QJSONObject().apply {
            put("action", "one_tap_login_result")
            put("success", loginSucceed)
            put("deeplink", qba !is FullScreenActivity)
            if (errorReason != null) {
                put("reason", errorReason)
            }
        }

        QLog.d(TAG, "logOneTapResult: $dataMap")
        // The server report is skipped in debug builds. The reply is ignored, and only call errors
        // are logged.
        if (!QUtil.isDebugBuild()) {
            QNetworkCalls.callApi(dataMap, object : QApiCallback {
                override fun onFinish(data: JSONObject) {}
                override fun onFailure() {
                    QLog.e(TAG, Throwable("API error in OneTap logging"))
                }
            })
        }
    }
}
