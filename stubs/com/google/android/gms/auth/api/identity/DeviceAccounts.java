// Part of the stand-ins for Google Identity Services and Smart Lock (com.google.android.gms:play-services-auth),
// which can't reach Google here: what the device knows. It has at most one Google account, set in one
// place, the system property stubs.google.account ("email" or "Display Name <email>"); with none set it
// is a device without a Google account. Which accounts this app was authorised for and which
// credentials were saved for it are kept in the app's private storage, as Play services keeps them.
// Tokens and codes carry the account and the client id the app asked with (unsigned JWT / encoded code).
package com.google.android.gms.auth.api.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public final class DeviceAccounts {
    public static final String ACCOUNT_PROPERTY = "stubs.google.account";
    private static final String PREFS = "com.google.android.gms.auth.stubs";

    private DeviceAccounts() {
    }

    /** The device's Google account, or null on a device without one. */
    public static Account account() {
        String value = System.getProperty(ACCOUNT_PROPERTY);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        value = value.trim();
        int lt = value.indexOf('<');
        if (lt >= 0 && value.endsWith(">")) {
            String name = value.substring(0, lt).trim();
            return new Account(value.substring(lt + 1, value.length() - 1).trim(), name.isEmpty() ? null : name);
        }
        return new Account(value, null);
    }

    public static final class Account {
        public final String email;
        public final String displayName;

        Account(String email, String displayName) {
            this.email = email;
            this.displayName = displayName;
        }

        /** A stable numeric id for the account, as Google gives each account one. */
        public String id() {
            try {
                byte[] d = MessageDigest.getInstance("SHA-256").digest(email.toLowerCase().getBytes(StandardCharsets.UTF_8));
                String digits = new BigInteger(1, d).toString();
                return "1" + digits.substring(0, 20);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isAuthorized(Context context, String clientId, String email) {
        return prefs(context).getStringSet("authorized:" + clientId, new java.util.HashSet<>()).contains(email);
    }

    public static void authorize(Context context, String clientId, String email) {
        java.util.Set<String> set = new java.util.HashSet<>(
                prefs(context).getStringSet("authorized:" + clientId, new java.util.HashSet<>()));
        set.add(email);
        prefs(context).edit().putStringSet("authorized:" + clientId, set).commit();
    }

    /** Credentials saved for this app: JSON objects with id and password or accountType, and name. */
    public static synchronized List<JSONObject> savedCredentials(Context context) {
        List<JSONObject> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString("credentials", "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /** Saves a credential; one with the same id and account type replaces it. */
    public static synchronized void saveCredential(Context context, String id, String password,
                                                   String accountType, String name) {
        JSONArray out = new JSONArray();
        for (JSONObject c : savedCredentials(context)) {
            if (!(id.equals(c.optString("id")) && sameType(accountType, c))) {
                out.put(c);
            }
        }
        try {
            JSONObject c = new JSONObject().put("id", id);
            if (password != null) c.put("password", password);
            if (accountType != null) c.put("accountType", accountType);
            if (name != null) c.put("name", name);
            out.put(c);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs(context).edit().putString("credentials", out.toString()).commit();
    }

    public static synchronized boolean deleteCredential(Context context, String id, String accountType) {
        JSONArray out = new JSONArray();
        boolean found = false;
        for (JSONObject c : savedCredentials(context)) {
            if (id.equals(c.optString("id")) && sameType(accountType, c)) {
                found = true;
            } else {
                out.put(c);
            }
        }
        prefs(context).edit().putString("credentials", out.toString()).commit();
        return found;
    }

    private static boolean sameType(String accountType, JSONObject c) {
        String other = c.has("accountType") ? c.optString("accountType") : null;
        return accountType == null ? other == null : accountType.equals(other);
    }

    /** An ID token (unsigned JWT) for the account, issued to clientId. */
    public static String idToken(Account account, String clientId) {
        long now = System.currentTimeMillis() / 1000;
        try {
            JSONObject payload = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("azp", clientId)
                    .put("aud", clientId)
                    .put("sub", account.id())
                    .put("email", account.email)
                    .put("email_verified", true)
                    .put("iat", now)
                    .put("exp", now + 3600);
            if (account.displayName != null) payload.put("name", account.displayName);
            return b64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + b64(payload.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A one-time server auth code for the account, for clientId. */
    public static String serverAuthCode(Account account, String clientId) {
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        try {
            JSONObject code = new JSONObject()
                    .put("email", account.email)
                    .put("sub", account.id())
                    .put("client_id", clientId)
                    .put("iat", System.currentTimeMillis() / 1000)
                    .put("nonce", Base64.encodeToString(nonce, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            return "4/" + b64(code.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
