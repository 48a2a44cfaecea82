// Stand-in for Google Identity Services' Identity (com.google.android.gms:play-services-auth), which
// can't reach Google here: it hands out the One Tap clients, which answer from the device (DeviceAccounts).
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.content.Context;

public final class Identity {
    private Identity() {
    }

    public static SignInClient getSignInClient(Activity activity) {
        return new SignInClient(activity);
    }

    public static SignInClient getSignInClient(Context context) {
        return new SignInClient(context);
    }

    public static CredentialSavingClient getCredentialSavingClient(Activity activity) {
        return new CredentialSavingClient(activity);
    }
}
