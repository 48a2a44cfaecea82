// Stand-in for Google Identity Services' SignInCredential (com.google.android.gms:play-services-auth):
// the account or saved password the picker answered with.
package com.google.android.gms.auth.api.identity;

/**
 * Lacks Play's given name, family name, phone number and profile picture getters.
 */
public final class SignInCredential {
    private final String id;
    private final String displayName;
    private final String googleIdToken;
    private final String password;

    SignInCredential(String id, String displayName, String googleIdToken, String password) {
        this.id = id;
        this.displayName = displayName;
        this.googleIdToken = googleIdToken;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGoogleIdToken() {
        return googleIdToken;
    }

    public String getPassword() {
        return password;
    }
}
