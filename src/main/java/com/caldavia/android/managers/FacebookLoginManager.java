/*
 * Runs a two-step Facebook login and reports its result to the web view. onCreate registers a
 * read-permission callback on the SDK's shared LoginManager. After read permissions succeed, if
 * publishPermissions is non-empty, it registers a second callback and asks for publish
 * permissions; otherwise it finishes at once. finishFacebookLogin fetches the user through a Graph
 * "me" request and passes the token to a JavaScript callback on the controller held in a static
 * weak reference. onActivityResultCb routes results to whichever callback manager belongs to the
 * current step.
 */
package com.caldavia.android.managers;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.caldavia.android.components.activities.QBaseActivity;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.util.LazyStringBuilder;
import com.caldavia.android.util.QLog;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Manage login of facebook login / logout actions from the facebook sdk.
 */

public class FacebookLoginManager implements QBaseActivity.ActivityResultHandler {

    private static final String TAG = FacebookLoginManager.class.getSimpleName();

    /**
     * Receives results while publishCallbackManager is null, which means the read step.
     */
    private CallbackManager readCallbackManager;
    private QBaseActivity activity;
    /**
     * Null until read permissions succeed with publish permissions to request; once set, it
     * receives all activity results.
     */
    private CallbackManager publishCallbackManager;
    /**
     * Static and public, so it is shared by all instances; onCreate fills it with the single
     * "publish_actions" permission only when it is still null.
     */
    public static List<String> publishPermissions;
    /**
     * Weak, so the controller can be collected; getWebviewController then returns null, and
     * finishFacebookLogin skips the callback.
     */
    private static WeakReference<QWebViewController> mWebviewController;

    public FacebookLoginManager(QBaseActivity activity) {
        super();
        this.activity = activity;
    }

    public static void setFragmentInterface(QWebViewController webviewController) {
        mWebviewController = new WeakReference<>(webviewController);
    }

    private QWebViewController getWebviewController() {
        return mWebviewController.get();
    }

    /**
     * Must run before any activity result arrives, because onActivityResultCb uses
     * readCallbackManager. It resets publishCallbackManager to null so results go to the read step
     * again.
     */
    public void onCreate() {
        readCallbackManager = CallbackManager.Factory.create();
        publishCallbackManager = null;

        if (publishPermissions == null) {
            publishPermissions = Collections.singletonList("publish_actions");
        }

        // All three publish outcomes finish the login, so a cancel or an error still reports the
        // token gained in the read step.
        final FacebookCallback<LoginResult> publishCallback =
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Published.
                        finishFacebookLogin(getWebviewController());
                    }

                    @Override
                    public void onCancel() {
                        // PublishCanceled.
                        finishFacebookLogin(getWebviewController());

                    }

                    @Override
                    public void onError(final FacebookException error) {
                        QLog.cl(TAG, "Calling onError for FB publish permissions");
                        finishFacebookLogin(getWebviewController());
                    }
                };

        com.facebook.login.LoginManager.getInstance().registerCallback(readCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A non-empty permission list adds the publish step, which must be
                        // registered before logInWithPublishPermissions is called so its result
                        // has a manager.
                        if (FacebookLoginManager.publishPermissions.size() > 0) {
                            // Read permissions obtained, now request publish permissions
                            publishCallbackManager = CallbackManager.Factory.create();
                            com.facebook.login.LoginManager.getInstance().registerCallback(
                                    publishCallbackManager, publishCallback);
                            com.facebook.login.LoginManager.getInstance().logInWithPublishPermissions(
                                    activity, FacebookLoginManager.publishPermissions);
                        } else {
                            finishFacebookLogin(getWebviewController());
                        }
                    }

                    // Cancel and error in the read step are only logged; the web view receives no
                    // callback.
                    @Override
                    public void onCancel() {
                        // Read rights rejected.
                        QLog.i(TAG, "Calling onCancel for FB read permissions");
                    }

                    @Override
                    public void onError(final FacebookException error) {
                        QLog.cl(TAG, "Calling onError for FB read permissions with exception "
                                + error.getMessage());
                    }
                }
        );
    }

    /**
     * Builds a single-quoted object string, for example {'success': true, 'provider': 'p',
     * 'access_token': 't', 'userID': '42', 'expiresIn': '123'}. provider and callbackId come from
     * the key-value store. expiresIn is the absolute expiry in milliseconds from
     * getExpires().getTime(), not a duration. The request runs asynchronously.
     */
    private void finishFacebookLogin(final QWebViewController mCurrentFragment) {
        GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject user,
                            GraphResponse response) {

                        if (user != null) {
                            LazyStringBuilder builder = new LazyStringBuilder();
                            String provider =
                                    QKeyValueStore.getString("oauthProvider");
                            String callbackId =
                                    QKeyValueStore.getString("oauthCallbackId");
                            long expiresIn = AccessToken.getCurrentAccessToken()
                                    .getExpires().getTime();

                            builder.append("{");
                            builder.append("'" + "success" + "': true, ");
                            builder.append("'provider': '" + provider + "', ");
                            builder.append("'access_token': '" + AccessToken
                                    .getCurrentAccessToken().getToken() + "', ");
                            builder.append("'userID': '" + user.optString("id") + "', ");
                            builder.append("'expiresIn': '" + expiresIn + "'");
                            builder.append("}");

                            if (mCurrentFragment != null) {
                                mCurrentFragment.invokeJavaScriptCallback(callbackId, builder);
                            }
                        } else if (response != null) {
                            // Reached when the Graph request returned no user; the error message
                            // is logged and no callback is sent.
                            QLog.cl(this, response.getError().getErrorMessage());
                        }
                    }

                }).executeAsync();
    }

    /**
     * Results go to exactly one manager: the read manager until the publish step begins, then only
     * the publish manager.
     */
    @Override
    public void onActivityResultCb(int requestCode, int resultCode, Intent data) {
        if (publishCallbackManager == null) {
            // First try for read permissions.
            readCallbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
            // Then for write permissions.
            publishCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
