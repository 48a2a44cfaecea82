// Stand-in for Smart Lock's IdentityProviders (com.google.android.gms:play-services-auth 20.x).
package com.google.android.gms.auth.api.credentials;

public final class IdentityProviders {
    public static final String GOOGLE = "https://accounts.google.com";

    private IdentityProviders() {
    }
}
