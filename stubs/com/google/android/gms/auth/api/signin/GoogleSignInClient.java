// Stand-in for Google Sign-In's GoogleSignInClient (com.google.android.gms:play-services-auth 20.x),
// which can't reach Google here: silentSignIn signs in the device's account (DeviceAccounts) when it is
// the one asked for, and fails with SIGN_IN_REQUIRED otherwise, as without a usable account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.signIn(options);
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(account);
    }
}
