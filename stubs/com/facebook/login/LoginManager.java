// Stand-in for the Facebook SDK's LoginManager (com.facebook.android:facebook-login), which can't reach
// Facebook here. Login opens FacebookActivity for a result, as the SDK does; the result makes the
// granted token current; logout clears it.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class LoginManager {
    /** The request code the SDK's login activity answers under. */
    public static final int LOGIN_REQUEST_CODE = 0xface;
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String token = data.getStringExtra(FacebookActivity.RESULT_TOKEN);
                if (token == null) {
                    callback.onError(new FacebookException("Login returned no token"));
                    return true;
                }
                ArrayList<String> permissions = data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS);
                AccessToken accessToken = new AccessToken(token, data.getStringExtra(FacebookActivity.RESULT_USER_ID),
                        permissions, new Date(data.getLongExtra(FacebookActivity.RESULT_EXPIRES, 0)));
                AccessToken.setCurrentAccessToken(accessToken);
                callback.onSuccess(new LoginResult(accessToken));
            } else {
                callback.onCancel();
            }
            return true;
        });
    }

    /**
     * Read and publish permissions go the same way in this stub; the SDK throws a
     * FacebookException when they are mixed.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        FacebookSdk.sdkInitialize(activity);
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class)
                .putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_LOGIN)
                .putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS,
                        new ArrayList<>(permissions == null ? new ArrayList<String>() : permissions)),
                LOGIN_REQUEST_CODE);
    }

    /**
     * Only the token is cleared here; the SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
