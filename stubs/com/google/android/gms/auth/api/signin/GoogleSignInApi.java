// Stand-in for Google Sign-In's GoogleSignInApi (com.google.android.gms:play-services-auth 20.x).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public interface GoogleSignInApi {
    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
