/*
 * Attempts SmartLock auto-login. trySmartLockLogin asks for a stored credential, either directly
 * or after a resolution screen whose outcome comes back through onActivityResultCb.
 * onCredentialRetrieved then sends either an email and password, or a Google server auth code from
 * a silent sign-in, to the server through sendAuthToServer. A success response marks the user as
 * logged in through LoginManager.setLoginState, and a rejection deletes the credential kept in
 * mCredential. The static saveCredential stores a credential after a manual login using its own
 * auto-managed client.
 */
package com.caldavia.android.managers;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.IdentityProviders;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.caldavia.android.components.activities.FullScreenActivity;
import com.caldavia.android.components.activities.QBaseActivity;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.model.RequestCodes;
import com.caldavia.android.networking.QNetworkCalls;
import com.caldavia.android.util.QJSONObject;
import com.caldavia.android.util.QLog;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles auto-login, including retrieving cached logins through SmartLock.
 */
class AutoLoginHandler implements QBaseActivity.ActivityResultHandler {
    protected final static String TAG = LoginManager.class.getName();

    /**
     * Serves as the context for the clients and as the host for resolution screens; the
     * constructor registers this handler on it so activity results reach onActivityResultCb.
     */
    private final QBaseActivity mQba;
    /**
     * Used only by deleteCredentials; it is auto-managed, so its connection follows the activity's
     * lifecycle.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * The last credential retrieved, kept so that a server rejection can delete it from SmartLock.
     */
    private Credential mCredential;

    AutoLoginHandler(QBaseActivity qba) {
        mQba = qba;
        mGoogleApiClient = getGoogleApiClient(getGSOBuilder().build(), mQba);
        qba.addActivityResultHandler(this);
    }

    /**
     * Returns without doing anything when the activity is null. It sends a credential request
     * first and saves in that callback only if the saving client is connected by then. A save
     * status that needs user action is resolved by SmartLockResultCallback with the activity, so a
     * prompt can be shown.
     */
    static void saveCredential(final Credential credential, final QBaseActivity qba) {
        if (qba == null) {
            return;
        }
        final GoogleApiClient savingClient =
                getGoogleApiClient(getGSOBuilder().build(), qba);
        CredentialRequest request = new CredentialRequest.Builder()
                .setAccountTypes(IdentityProviders.GOOGLE)
                .setPasswordLoginSupported(true)
                .build();

        Auth.CredentialsApi.request(savingClient, request).setResultCallback(
                new ResultCallback<CredentialRequestResult>() {
                    @Override
                    public void onResult(CredentialRequestResult credentialRequestResult) {
                        if (!savingClient.isConnected()) {
                            return;
                        }
                        Auth.CredentialsApi.save(savingClient, credential)
                                .setResultCallback(
                                        new SmartLockResultCallback(qba));
                    }
                });
    }

    private static GoogleApiClient getGoogleApiClient(GoogleSignInOptions googleSignInOptions,
                                                      QBaseActivity qba) {
        // enableAutoManage needs a client id that is distinct per activity; a random id in [0,
        // Integer.MAX_VALUE) lets the constructor's client and saveCredential's client be
        // auto-managed on the same activity.
        int number = new Random().nextInt(Integer.MAX_VALUE);

        // Connection failures are ignored.
        return new GoogleApiClient.Builder(qba)
                .enableAutoManage(qba, number, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .addApi(Auth.CREDENTIALS_API)
                .build();
    }

    /**
     * Returns the unbuilt builder so onCredentialRetrieved can still add setAccountName. The
     * server auth code is requested for the client id stored under SERVER_GOOGLE_ID_KEY, whose
     * default LoginManager registers; false means a refresh-token code is not forced.
     */
    private static GoogleSignInOptions.Builder getGSOBuilder() {
        GoogleSignInOptions.Builder builder =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestEmail();
        builder.requestServerAuthCode(QKeyValueStore.getString(LoginManager.SERVER_GOOGLE_ID_KEY),
                false);
        return builder;
    }

    /**
     * Reports the failure, then tells a FullScreenActivity that auto-login ended; any other
     * activity type only gets the report.
     */
    static void handleLoginFailed(QBaseActivity qba, final String reason) {
        logSmartLockFailure(reason);
        if (qba instanceof FullScreenActivity) {
            ((FullScreenActivity) qba).onAutoLoginFinished();
        }
    }

    /**
     * Try to retrieve the cached device login through smart lock.
     * Resolution results arrive through {onActivityResultCb}, registered on {mQba} in the constructor.
     */
    void trySmartLockLogin() {
        CredentialsClient mCredentialsClient = Credentials.getClient(mQba);
        CredentialRequest credentialRequest = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .setAccountTypes(IdentityProviders.GOOGLE)
                .build();
        // Has three outcomes. Success goes to onCredentialRetrieved. A resolvable error opens a
        // resolution with SMART_LOCK_RESOLUTION_REQUEST, which finishes in onActivityResultCb. Any
        // other ApiException is reported as a failure, and other exception types lead to no
        // further action.
        mCredentialsClient.request(credentialRequest)
                .addOnCompleteListener(new OnCompleteListener<CredentialRequestResponse>() {
                    @Override
                    public void onComplete(Task<CredentialRequestResponse> task) {
                        if (task.isSuccessful()) {
                            onCredentialRetrieved(task.getResult().getCredential());
                            return;
                        }

                        Exception exception = task.getException();
                        if (exception instanceof ResolvableApiException) {
                            // Try to resolve the request, e.g. by showing the credential picker.
                            ResolvableApiException rae = (ResolvableApiException) exception;
                            try {
                                rae.startResolutionForResult(mQba, RequestCodes.SMART_LOCK_RESOLUTION_REQUEST);
                            } catch (IntentSender.SendIntentException e) {
                                // Only logged here, so the caller does not get the
                                // auto-login-finished notice.
                                Log.e(TAG, "Failed to send resolution.", e);
                            }
                        } else {
                            // The user must create an account or sign in manually.
                            if (exception instanceof ApiException) {
                                String message = "Unsuccessful credential request: "
                                        + exception.getMessage();
                                handleLoginFailed(mQba, message);
                            }
                        }
                    }
                });
    }

    /**
     * A null account type marks a password credential, which goes to autoLoginWithEmail. A Google
     * credential triggers a silent sign-in for the account whose id it holds. Any other type is
     * only logged and does not trigger handleLoginFailed.
     */
    private void onCredentialRetrieved(Credential credential) {
        mCredential = credential;
        String accountType = credential.getAccountType();
        if (accountType == null) {
            autoLoginWithEmail(credential.getId(), credential.getPassword());
            return;
        }

        if (accountType.equals(IdentityProviders.GOOGLE)) {
            // Sign in silently with the saved Google account
            GoogleSignInOptions.Builder builder = getGSOBuilder();
            builder.setAccountName(credential.getId());

            GoogleSignInClient signInClient = GoogleSignIn.getClient(mQba, builder.build());
            // The returned task may already be complete when a signed-in account is cached, which
            // handleGoogleSignInTask checks for first.
            Task<GoogleSignInAccount> task = signInClient.silentSignIn();
            handleGoogleSignInTask(task);
            return;
        }

        QLog.cl(this, "Unsupported smart lock type: " + accountType);
    }

    /**
     * A task that is already successful is handled at once. Otherwise a listener waits, and
     * getResult(ApiException.class) rethrows a failed sign-in as ApiException so it can be
     * reported.
     */
    private void handleGoogleSignInTask(Task<GoogleSignInAccount> task) {
        if (task.isSuccessful()) {
            // Task completed successfully
            GoogleSignInAccount account = task.getResult();
            handleSignedInAccount(account);
        } else {
            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    try {
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        handleSignedInAccount(account);
                    } catch (ApiException e) {
                        // Sign in failed, handle failure and update UI
                        QLog.cl(this,"Exception when auto login through Google", e);
                        handleLoginFailed(
                                mQba,
                                "Exception when auto login through Google: " + e.getMessage());
                    }
                }
            });
        }
    }

    private void handleSignedInAccount(GoogleSignInAccount googleSignInAccount) {
        String authToken = googleSignInAccount.getServerAuthCode();
        autoLoginWithAuthCode(authToken);
    }

    /**
     * Builds a payload such as {"action":"google_auto_login","auth_code":"<code>"}; the server
     * exchanges the code, not a token.
     */
    private void autoLoginWithAuthCode(String authToken) {
        QJSONObject json = new QJSONObject();
        json.put("action", "google_auto_login");
        json.put("auth_code", authToken);

        sendAuthToServer(json);
    }

    private void autoLoginWithEmail(String email, String password) {
        // A credential missing either field is reported without contacting the server or calling
        // handleLoginFailed.
        if (email == null || password == null) {
            logSmartLockFailure("Invalid credentials from SmartLock");
            return;
        }

        QJSONObject json = new QJSONObject();
        json.put("action", "email_password_auto_login");
        json.put("email", email);
        json.put("password", password);

        sendAuthToServer(json);
    }

    /**
     * A response body goes to parseApiResponse, while a transport failure is only reported and
     * leaves the login state unchanged.
     */
    private void sendAuthToServer(QJSONObject json) {
        QNetworkCalls.QApiCallback callback = new QNetworkCalls.QApiCallback() {
            @Override
            public void onFinish(JSONObject data) {
                parseApiResponse(data);
            }

            @Override
            public void onFailure() {
                logSmartLockFailure("API error in smart lock");
            }
        };
        QNetworkCalls.callApi(json, callback);
    }

    /**
     * "result" is required, and its absence ends in a logged JSONException only. Success stores
     * the logged-in state. Any other result, for example {"result":"error","code":"x"}, reports
     * "Error during SmartLock: x" and deletes the rejected credential so it is not retried.
     */
    private void parseApiResponse(JSONObject data) {
        try {
            String result = data.getString("result");
            if ("success".equals(result)) {
                LoginManager.setLoginState(true, false, mQba);
                logSmartLockSucceeds();
            } else {
                String code = data.optString("code");
                logSmartLockFailure("Error during SmartLock: " + code);
                deleteCredentials(mCredential);
            }
        } catch (JSONException e) {
            QLog.cl(TAG, e);
        }
    }

    /**
     * A null credential is skipped. IllegalStateException, which the client raises when it is not
     * connected, is logged instead of propagating. The callback has no activity, so a delete
     * status that needs a resolution shows no prompt.
     */
    private void deleteCredentials(Credential credential) {
        if (credential != null) {
            try {
                Auth.CredentialsApi.delete(mGoogleApiClient, credential)
                        .setResultCallback(new SmartLockResultCallback(null));
            } catch (IllegalStateException e) {
                QLog.e(TAG, "Illegal state when deleting credentials", e);
            }
        }
    }

    /**
     * Receives every activity result of mQba and acts only on the two codes it checks. A picker
     * result of RESULT_OK carries the chosen credential in Credential.EXTRA_KEY. For the Google
     * request, a successful result with an account logs in, a cancel is a failure, and any other
     * result code restarts trySmartLockLogin.
     */
    @Override
    public void onActivityResultCb(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.SMART_LOCK_RESOLUTION_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // Credential Chooser Dialog
                onCredentialRetrieved(
                        data.<Credential>getParcelableExtra(Credential.EXTRA_KEY));
            } else {
                String message = "Error retrieving credentials";
                handleLoginFailed(mQba, message);
            }
        } else if (requestCode == RequestCodes.GOOGLE_AUTO_LOGIN_REQUEST) {
            // From Google sign in intent.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (resultCode == Activity.RESULT_OK && result != null && result.isSuccess()) {
                GoogleSignInAccount signInAccount = result.getSignInAccount();
                if (signInAccount != null) {
                    handleSignedInAccount(signInAccount);
                } else {
                    handleLoginFailed(mQba, "Credential returned null account");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                handleLoginFailed(mQba, "User cancelled smart lock");
            } else {
                // Try again if an error occurred.
                trySmartLockLogin();
            }
        }
    }

    private static void logSmartLockSucceeds() {
        logSmartLockResult(true, null);
    }

    /**
     * Wrapping the reason in an Exception records a stack trace with it in the log.
     */
    private static void logSmartLockFailure(String reason) {
        QLog.cl(TAG, new Exception(reason));
        logSmartLockResult(false, reason);
    }

    /**
     * Sends, for example, {"action":"smart_lock_login_result","success":false,"reason":"User
     * cancelled smart lock"}; the reason is left out when it is null, and the response body is
     * ignored.
     */
    private static void logSmartLockResult(boolean success, String reason) {
        QJSONObject json = new QJSONObject();
        json.put("action", "smart_lock_login_result");
        json.put("success", success);
        if (reason != null) {
            json.put("reason", reason);
        }
        QNetworkCalls.QApiCallback callback = new QNetworkCalls.QApiCallback() {
            @Override
            public void onFinish(JSONObject data) {
            }

            @Override
            public void onFailure() {
                QLog.cl(TAG, new Throwable("API error in SmartLock"));
            }
        };
        QNetworkCalls.callApi(json, callback);
    }

    /**
     * Acts only on unsuccessful statuses that carry a resolution, and only when an activity was
     * given; all other statuses are ignored.
     */
    private static class SmartLockResultCallback implements ResultCallback<Status> {
        Activity mActivity;

        SmartLockResultCallback(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void onResult(Status status) {
            if (!status.isSuccess() && status.hasResolution()) {
                if (mActivity != null) {
                    try {
                        status.startResolutionForResult(mActivity, 17185);
                    } catch (IntentSender.SendIntentException e) {
                        String error = "STATUS: Failed to send resolution: " + e.getMessage();
                        logSmartLockFailure(error);
                    }
                }
            }
        }
    }
}
