// Stand-in for Google Sign-In's GoogleSignIn (com.google.android.gms:play-services-auth 20.x), which can't
// reach Google here. It signs in the device's one account (DeviceAccounts); the account it gives
// carries an ID token and a server auth code for the client id the options ask with.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.DeviceAccounts;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** The device's account signed in with these options, or null when there is none to use. */
    static GoogleSignInAccount signIn(GoogleSignInOptions options) {
        DeviceAccounts.Account device = DeviceAccounts.account();
        if (device == null || (options.getAccount() != null && !device.email.equals(options.getAccount().name))) {
            return null;
        }
        String clientId = options.getServerClientId();
        String idToken = options.isIdTokenRequested() ? DeviceAccounts.idToken(device, clientId) : null;
        String code = options.isServerAuthCodeRequested() ? DeviceAccounts.serverAuthCode(device, clientId) : null;
        return new GoogleSignInAccount(3, device.id(), idToken, device.email, device.displayName, null, code,
                System.currentTimeMillis() / 1000 + 3600, device.id(), new ArrayList<Scope>(options.getScopes()),
                null, null);
    }

    /** A sign-in activity's result: its status, and the account it signed in. */
    public static GoogleSignInResult resultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        GoogleSignInAccount account = data.getParcelableExtra("googleSignInAccount");
        Status status = data.getParcelableExtra("googleSignInStatus");
        if (status == null) {
            status = account != null ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.INTERNAL_ERROR);
        }
        return new GoogleSignInResult(account, status);
    }
}
