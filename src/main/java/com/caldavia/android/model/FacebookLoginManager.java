/*
 * Runs a two-step Facebook login: a read-permission login whose success starts a second login for
 * publish permissions, after which the current access token and user id are passed to a web view's
 * JavaScript callback. onCreate must run before any activity result arrives, because it creates
 * the read callback manager and registers the callbacks. onActivityResult routes results to the
 * publish manager once that exists, and otherwise to the read manager. The target web view is held
 * in a static weak reference set by setFragment, and the callback id and provider come from the
 * key-value store.
 */
package com.caldavia.android.model;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.caldavia.android.QBaseActivity;
import com.caldavia.android.Quora;
import com.caldavia.android.util.LazyStringBuilder;
import com.caldavia.android.util.QLog;
import com.caldavia.android.view.QWebViewFragment;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * This class handles FB logins
 *
 */
public class FacebookLoginManager implements QBaseActivity.ActivityResultHandler
{
    private final static String TAG = FacebookLoginManager.class.getSimpleName();
    private QBaseActivity activity;
    private CallbackManager readCallbackManager;
    private CallbackManager publishCallbackManager;
    /**
     * Static and weak: one target shared by all instances, which does not keep the fragment alive;
     * get returns null once the fragment is collected.
     */
    private static WeakReference<QWebViewFragment> mWebViewFragment;

    public FacebookLoginManager (QBaseActivity activity)
    {
        this.activity = activity;
    }

    /**
     * setFragment must have run before this is called, because the static field starts out null.
     */
    private QWebViewFragment getFragment ()
    {
        return mWebViewFragment.get();
    }

    public static void setFragment (QWebViewFragment qWebViewFragment)
    {
        mWebViewFragment = new WeakReference<>(qWebViewFragment);
    }

    /**
     * Public and static so callers can set the list before onCreate; onCreate fills in the default
     * only while it is still null, and an empty list skips the publish step.
     */
    public static List<String> publishPermissions;

    public void onCreate ()
    {
        // The SDK is initialized before the callback manager is created and the callbacks are
        // registered.
        FacebookSdk.sdkInitialize(Quora.context);
        readCallbackManager = CallbackManager.Factory.create();
        // Created only once publish permissions are requested after a successful read login.
        publishCallbackManager = null;

        if (publishPermissions == null) {
            publishPermissions = Arrays.asList("publish_actions");
        }

        // Success, cancel and error of the publish request all finish the login, so declining
        // publish access still reports the token from the read login to JavaScript.
        final FacebookCallback<LoginResult> publishCallback = new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                finishFacebookLogin(getFragment());
            }

            @Override
            public void onCancel()
            {
                finishFacebookLogin(getFragment());
            }

            @Override
            public void onError(FacebookException e)
            {
                QLog.e(TAG, "Calling onError for FB publish permissions");
                finishFacebookLogin(getFragment());
            }
        };

        LoginManager.getInstance().registerCallback(readCallbackManager,
                new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                // Creating the publish manager here switches the routing in onActivityResult, so
                // the publish login's result reaches publishCallback and not the read callback.
                if (publishPermissions.size() > 0) {
                    publishCallbackManager = CallbackManager.Factory.create();
                    LoginManager.getInstance().registerCallback(publishCallbackManager, publishCallback);
                    LoginManager.getInstance().logInWithPublishPermissions(activity, publishPermissions);
                } else {
                    finishFacebookLogin(getFragment());
                }

            }

            @Override
            public void onCancel()
            {
                // A cancelled or failed read login is only logged, and the JavaScript callback is
                // never invoked.
                QLog.i(TAG, "Calling onCancel for FB read permissions");
            }

            @Override
            public void onError(FacebookException exception)
            {
                QLog.e(TAG, "Calling onError for FB read permissions with exception " + exception.getMessage());
            }
        });
    }

    /**
     * Asks the Graph API for the signed-in user's profile in the background, then builds the
     * result from the current access token and the returned id.
     */
    void finishFacebookLogin(final QWebViewFragment webviewFragment)
    {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback()
                {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response)
                    {
                        LazyStringBuilder data = new LazyStringBuilder();

                        final String SUCCESS_KEY = "success";
                        final String PROVIDER_KEY = "provider";
                        final String TOKEN_KEY = "access_token";
                        final String FBUID_KEY = "userID";
                        final String EXPIRATION_MS_KEY = "expiresIn";

                        final String OAUTH_PROVIDER_KEY = "oauthProvider";
                        final String OAUTH_CALLBACK_ID_KEY = "oauthCallbackId";
                        String provider = QKeyValueStore.getString(OAUTH_PROVIDER_KEY);
                        String callbackId = QKeyValueStore.getString(OAUTH_CALLBACK_ID_KEY);
                        // getExpires returns a Date, so this is the absolute expiry time in epoch
                        // milliseconds, not a remaining duration.
                        Long expirationMillis = AccessToken.getCurrentAccessToken().getExpires().getTime();

                        // Values are placed as they are inside single quotes, so the text is a
                        // JavaScript object literal rather than strict JSON, for example
                        // {'success': true, 'provider': '…', …}.
                        data.append("{");
                        data.append("'" + SUCCESS_KEY + "': true, ");
                        data.append("'" + PROVIDER_KEY + "': '" + provider + "', ");
                        data.append("'" + TOKEN_KEY + "': '" + AccessToken.getCurrentAccessToken().getToken() + "', ");
                        // optString gives an empty string when the response has no id.
                        data.append("'" + FBUID_KEY + "': '" + object.optString("id") + "', ");
                        data.append("'" + EXPIRATION_MS_KEY + "': '" + Long.toString(expirationMillis) + "'");
                        data.append("}");

                        // If the weak reference has been cleared by now, the result is dropped.
                        if (webviewFragment != null) {
                            webviewFragment.invokeJavaScriptCallback(callbackId, data);
                        }
                    }
                });
        request.executeAsync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Once publishCallbackManager exists, all later results go to it; only a new onCreate sets
        // it back to null.
        if (publishCallbackManager == null) {
            readCallbackManager.onActivityResult(requestCode, resultCode, intent);
        } else {
            publishCallbackManager.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Permission results are not used here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {}
}
