// Stand-in for the Facebook SDK's AccessToken (com.facebook.android:facebook-core): the current token is
// kept in the app's private storage, as the SDK keeps it, until logout.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Unlike the SDK, setting a token here notifies no AccessTokenTracker and sends no broadcast.
 */
public final class AccessToken {
    private static final String PREFS = "com.facebook.AccessTokenManager.SharedPreferences";
    private static AccessToken current;
    private static boolean loaded;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;

    public AccessToken(String token, String userId, Collection<String> permissions, Date expires) {
        this.token = token;
        this.userId = userId;
        // Null permissions throw here, and getPermissions returns this mutable set; the SDK takes
        // null as empty and returns an unmodifiable set.
        this.permissions = new HashSet<>(permissions);
        this.expires = expires;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Date getExpires() {
        return expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        if (!loaded && FacebookSdk.isInitialized()) {
            loaded = true;
            SharedPreferences p = prefs();
            String token = p.getString("token", null);
            if (token != null) {
                current = new AccessToken(token, p.getString("userId", null),
                        Arrays.asList(TextUtils.split(p.getString("permissions", ""), ",")),
                        new Date(p.getLong("expires", 0)));
            }
        }
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
        loaded = true;
        SharedPreferences.Editor e = prefs().edit().clear();
        if (accessToken != null) {
            e.putString("token", accessToken.token).putString("userId", accessToken.userId)
                    .putString("permissions", TextUtils.join(",", accessToken.permissions))
                    .putLong("expires", accessToken.expires.getTime());
        }
        e.commit();
    }

    private static SharedPreferences prefs() {
        return FacebookSdk.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
