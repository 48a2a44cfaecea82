/*
 * Restores a login from credentials saved with Smart Lock, and saves new credentials after a
 * login. An instance created on a QBaseActivity registers itself as that activity's result
 * handler. trySmartLockLogin asks for a saved credential, either at once or through a picker whose
 * result comes back in onActivityResultCb. A credential with no account type is sent to the server
 * as email and password; a Google credential becomes a silent Google sign-in whose server auth
 * code is sent instead. The server reply either sets the login state or reports the reason and
 * deletes the stored credential, and each outcome is reported to the server through the
 * companion's logging helpers.
 */
package com.caldavia.android.controls.login

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.util.Log

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.IdentityProviders
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.caldavia.android.components.activities.FullScreenActivity
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.model.RequestCodes
import com.caldavia.android.networking.QNetworkCalls
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil

import java.util.Random

import org.json.JSONException
import org.json.JSONObject

class SmartLockLoginManager(private val mQba: QBaseActivity) : QBaseActivity.ActivityResultHandler {

  /**
   * Set by onCredentialRetrieved so that parseApiResponse can delete it after a rejected login; it
   * stays null until a credential arrives.
   */
  private var mCredential: Credential? = null
  /**
   * Built in init with the credentials API added; only deleteCredentials uses it.
   */
  private val mGoogleApiClient: GoogleApiClient

  /**
   * Takes the status of a save or delete. When it failed but offers a resolution, and an activity
   * was given, it launches that resolution under request code 17185. With a null activity, as
   * deleteCredentials passes, nothing is launched.
   */
  private class SmartLockResultCallback constructor(var mActivity: Activity?) :
      ResultCallback<Status> {
    override fun onResult(status: Status) {
      val hasResolution = status.resolution != null
      if (!status.isSuccess && hasResolution) {
        if (mActivity != null && mActivity != null) {
          try {
            status.startResolutionForResult(mActivity!!, 17185)
          } catch (e: IntentSender.SendIntentException) {
            logSmartLockFailure("STATUS: Failed to send resolution: ${e.message}")
          }
        }
      }
    }
  }

  companion object {
    private val TAG = QUtil.makeTagName(LoginManager::class.java)
    /**
     * Saves a Google-type credential keyed by the account email, adding the name and photo when
     * present. Nothing is saved when the account or its email is null.
     */
    fun saveGoogleCredentials(gsa: GoogleSignInAccount?, qba: QBaseActivity?) {
      val username: String? = gsa?.email
      if (gsa != null && username != null) {
        val builder = Credential.Builder(username).setAccountType(
            IdentityProviders.GOOGLE)
        gsa.displayName?.let { builder.setName(it) }
        gsa.photoUrl?.let { builder.setProfilePictureUri(it) }
        saveCredential(builder.build(), qba)
      }
    }

    /**
     * The credential gets no account type, so onCredentialRetrieved later routes it to
     * autoLoginWithEmail.
     */
    fun saveEmailCredentials(email: String?, password: String?,
        qba: QBaseActivity?) {
      if (email != null && password != null) {
        val credential: Credential = Credential.Builder(email).setPassword(
            password).build()
        saveCredential(credential, qba)
      }
    }

    /**
     * Builds a fresh client and issues a credential request first. The save happens only inside
     * that request's callback, and only if the client is still connected; the request's own result
     * is not read. A null activity skips all of it.
     */
    private fun saveCredential(credential: Credential, qba: QBaseActivity?) {
      if (qba != null) {
        val gso: GoogleSignInOptions = getGSOBuilder().build()
        val googleApiClient: GoogleApiClient =
            SmartLockLoginManager.getGoogleApiClient(gso, qba)
        val request = CredentialRequest.Builder().setAccountTypes(
            IdentityProviders.GOOGLE).setPasswordLoginSupported(true).build()
        Auth.CredentialsApi.request(googleApiClient, request).setResultCallback(
            ResultCallback { it ->
              if (!googleApiClient.isConnected) return@ResultCallback
              Auth.CredentialsApi.save(googleApiClient, credential).setResultCallback(
                  SmartLockResultCallback(qba))
            })
      }
    }

    private fun getGoogleApiClient(gso: GoogleSignInOptions,
        activity: QBaseActivity): GoogleApiClient {
      // enableAutoManage allows one client per id on an activity, so each client draws a random
      // id. The empty listener ignores connection failures.
      val number: Int = Random().nextInt(Int.MAX_VALUE)
      return GoogleApiClient.Builder(activity).enableAutoManage(activity, number,
          OnConnectionFailedListener { }).addApi(
          Auth.GOOGLE_SIGN_IN_API, gso).addApi(Auth.CREDENTIALS_API).build()
    }

    /**
     * Asks for the email, and asks for a server auth code only when a "server_google_id" value is
     * stored; false means no refresh token is forced. Without that value, serverAuthCode later
     * comes back null.
     */
    private fun getGSOBuilder(): GoogleSignInOptions.Builder {
      val builder = GoogleSignInOptions.Builder(
          GoogleSignInOptions.DEFAULT_SIGN_IN)
      builder.requestEmail()
      QKeyValueStore.getString("server_google_id")?.let {
        builder.requestServerAuthCode(it, false)
      }
      return builder
    }

    /**
     * Every caller gets the failure report, but only a FullScreenActivity is told that its
     * auto-login has finished.
     */
    fun handleLoginFailed(qba: QBaseActivity?, reason: String) {
      logSmartLockFailure(reason)
      if (qba is FullScreenActivity) {
        qba.onAutoLoginFinished()
      }
    }

    private fun logSmartLockSucceeds() {
      logSmartLockResult(true, null)
    }

    private fun logSmartLockFailure(reason: String) {
      QLog.e(TAG, Exception(reason))
      logSmartLockResult(false, reason)
    }

    /**
     * The server's reply is ignored; only a network failure is logged.
     */
    private fun logSmartLockResult(success: Boolean, reason: String?) {
      val data = QJSONObject()
      data.put("action", "smart_lock_login_result")
      data.put("success", success)
      if (reason != null) {
        data.put("reason", reason)
      }
      QNetworkCalls.callApi(data, object : QNetworkCalls.QApiCallback {
        override fun onFinish(data: JSONObject) {}

        override fun onFailure() {
          QLog.e(TAG, Throwable("API error in SmartLock"))
        }
      })
    }
  }

  init {

    val gso = SmartLockLoginManager.getGSOBuilder().build()
    mGoogleApiClient = getGoogleApiClient(gso, mQba)
    // From here on, onActivityResultCb receives this activity's results, including the picker and
    // the Google sign-in.
    mQba.addActivityResultHandler(this)
  }

  /**
   * Four outcomes: success goes to onCredentialRetrieved, a resolvable error opens the picker, any
   * other ApiException is reported as a failure, and other exception types end the flow with
   * nothing reported.
   */
  fun trySmartLockLogin() {
    val mCredentialsClient = Credentials.getClient(mQba)
    // Request Credentials
    val credRequest = CredentialRequest.Builder().setPasswordLoginSupported(
        true).setAccountTypes(IdentityProviders.GOOGLE).build()
    // Start an async operation to return the credentials
    // associated with the app
    mCredentialsClient.request(credRequest).addOnCompleteListener { unpackedCredentials ->
      run {
        if (unpackedCredentials.isSuccessful) {
          // We have a resolved Credential
          onCredentialRetrieved(unpackedCredentials.result.credential)
          return@addOnCompleteListener
        }
        val exception: Exception? = unpackedCredentials.exception

        // ResolvableApiException extends ApiException, so it has to be tested before the
        // ApiException branch or the picker would never open.
        if (exception is ResolvableApiException) {
          // Resolving the read request requires showing UI.
          try {
            // Lets the user pick a credential; the result is
            // handled in onActivityResultCb.
            exception.startResolutionForResult(mQba, RequestCodes.SMART_LOCK_RESOLUTION_REQUEST)
          } catch (e2: IntentSender.SendIntentException) {
            // Only logged here; handleLoginFailed is not called on this path.
            Log.e(TAG, "Failed to send resolution.", e2)
          }
        } else if (exception is ApiException) {
          val exStatusMessage: String? = exception.message
          SmartLockLoginManager.handleLoginFailed(mQba,
              "Unsuccessful credential request: $exStatusMessage")
        }
      }
    }
  }

  /**
   * A null credential also has a null account type, so it goes to autoLoginWithEmail(null, null)
   * and ends as "Invalid credentials from SmartLock".
   */
  private fun onCredentialRetrieved(credential: Credential?) {
    mCredential = credential
    val accountType: String? = credential?.accountType
    if (accountType == null) {
      autoLoginWithEmail(credential?.id, credential?.password)
    } else if (accountType == IdentityProviders.GOOGLE) {
      // setAccountName ties the silent sign-in to the saved Google account.
      val gsoBuilder: GoogleSignInOptions.Builder =
          SmartLockLoginManager.getGSOBuilder().setAccountName(
              credential!!.id)
      val gsc = GoogleSignIn.getClient(mQba, gsoBuilder.build())
      handleGoogleSignInTask(gsc.silentSignIn())
    } else {
      QLog.e(this, "Unsupported smart lock type: $accountType")
    }
  }

  private fun handleGoogleSignInTask(task: Task<GoogleSignInAccount>) {
    // silentSignIn may already be finished and successful, in which case the account is used at
    // once. A pending or failed task gets a listener, where getResult throws ApiException on
    // failure.
    if (task.isSuccessful) {
      handleSignedInAccount(task.result)
    } else
      task.addOnCompleteListener(object : OnCompleteListener<GoogleSignInAccount> {
        override fun onComplete(task: Task<GoogleSignInAccount>) {
          try {
            val acct: GoogleSignInAccount? = task.getResult(ApiException::class.java)
            handleSignedInAccount(acct)
          } catch (e: ApiException) {
            QLog.e(this, "Exception when auto login through Google", e)
            SmartLockLoginManager.handleLoginFailed(mQba,
                "Exception when auto login through Google: " + e.message)
          }
        }
      })
  }

  private fun handleSignedInAccount(account: GoogleSignInAccount?) {
    // A null account ends the flow with no report.
    if (account != null) {
      val authCode = account.serverAuthCode
      autoLoginWithAuthCode(authCode)
    }
  }

  private fun autoLoginWithAuthCode(authCode: String?) {
    val obj = QJSONObject()
    obj.put("action", "google_auto_login")
    // authCode is null when getGSOBuilder found no stored server id.
    obj.put("auth_code", authCode)
    sendAuthToServer(obj)
  }

  private fun autoLoginWithEmail(email: String?, password: String?) {
    if (email == null || password == null) {
      SmartLockLoginManager.handleLoginFailed(mQba, "Invalid credentials from SmartLock")
      return
    }

    val obj = QJSONObject()
    obj.put("action", "email_password_auto_login")
    obj.put("email", email)
    obj.put("password", password)
    sendAuthToServer(obj)
  }

  private fun sendAuthToServer(dataMap: QJSONObject) {
    // Every reply reaches parseApiResponse, whatever its content; only a failed call counts as a
    // login failure here.
    QNetworkCalls.callApi(dataMap, object : QNetworkCalls.QApiCallback {
      override fun onFinish(data: JSONObject) {
        parseApiResponse(data)
      }

      override fun onFailure() {
        SmartLockLoginManager.handleLoginFailed(mQba, "API error in smart lock")
      }
    })
  }

  private fun parseApiResponse(data: JSONObject) {
    try {
      // A missing "result" key throws JSONException, which is only logged: no login state is set
      // and no failure is reported. Example: {"result":"error","code":"x"} reports "Error during
      // SmartLock: x" and deletes the credential.
      if ("success" == data.getString("result")) {
        LoginManager.setLoginState(true, false, mQba!!)
        SmartLockLoginManager.logSmartLockSucceeds()
      } else {
        // Smart lock failed, deleting credentials.
        val code = data.optString("code")
        SmartLockLoginManager.handleLoginFailed(mQba, "Error during SmartLock: $code")
        // Deletes the credential kept by onCredentialRetrieved, after the failure has been
        // reported.
        deleteCredentials(mCredential)
      }
    } catch (e: JSONException) {
      QLog.e(TAG, e)
    }
  }

  private fun deleteCredentials(credential: Credential?) {
    if (credential != null) {
      try {
        // Any IllegalStateException thrown by this call is logged and not passed on.
        Auth.CredentialsApi.delete(mGoogleApiClient, credential).setResultCallback(
            SmartLockResultCallback(null))
      } catch (e: IllegalStateException) {
        QLog.e(TAG, "Illegal state when deleting credentials", e)
      }
    }
  }

  override fun onActivityResultCb(requestCode: Int, resultCode: Int, data: Intent?) {
    // Only these two request codes are handled; any other code, 17185 included, is ignored.
    when (requestCode) {
      // Credential picker result
      RequestCodes.SMART_LOCK_RESOLUTION_REQUEST -> {
        if (resultCode == Activity.RESULT_OK) {
          // A RESULT_OK without the extra yields null, which onCredentialRetrieved then reports as
          // invalid credentials.
          val credential: Credential? = data?.getParcelableExtra(Credential.EXTRA_KEY)
          // Success loading the credential, proceed with login
          onCredentialRetrieved(credential)
        } else {
          // proceed with no credential
          SmartLockLoginManager.handleLoginFailed(mQba, "Error retrieving credentials")
        }
      }
      // Google sign-in intent result
      RequestCodes.GOOGLE_AUTO_LOGIN_REQUEST -> {
        // The null check on result below covers the case where no sign-in result can be read from
        // the intent.
        val result: GoogleSignInResult? = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
        val success: Boolean = resultCode == Activity.RESULT_OK && result != null
        // Branch order matters. Example: RESULT_OK with an unsuccessful result is not
        // RESULT_CANCELED, so it retries trySmartLockLogin at 316; only RESULT_CANCELED reports a
        // cancellation.
        if (success && result!!.isSuccess) {
          val account: GoogleSignInAccount? = result.signInAccount
          if (account != null) {
            handleSignedInAccount(account)
          } else SmartLockLoginManager.handleLoginFailed(mQba,
              "Credential returned null account")

        } else if (resultCode != Activity.RESULT_CANCELED) {
          trySmartLockLogin()
        } else {
          SmartLockLoginManager.handleLoginFailed(mQba,
              "User cancelled smart lock")
        }
      }
    }
  }
}
