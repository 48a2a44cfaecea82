// Stand-in for Google Identity Services' SignInPassword (com.google.android.gms:play-services-auth).
package com.google.android.gms.auth.api.identity;

public final class SignInPassword {
    private final String id;
    private final String password;

    public SignInPassword(String id, String password) {
        this.id = id;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }
}
