// Stand-in for the Facebook SDK's LoginResult (com.facebook.android:facebook-login).
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    /**
     * Gives all of the token's permissions, not only this login's.
     */
    public Set<String> getRecentlyGrantedPermissions() {
        return accessToken.getPermissions();
    }
}
