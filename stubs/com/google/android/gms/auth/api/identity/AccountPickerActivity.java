// Part of the stand-ins for Google Identity Services and Smart Lock (com.google.android.gms:play-services-auth):
// the device's account picker and save-password prompt, which the PendingIntents of SignInClient,
// CredentialSavingClient and a Smart Lock resolution open. It answers at once, as a user would who
// takes the one account the device has (see DeviceAccounts), and finishes with the result the app
// reads through getSignInCredentialFromIntent or Credential.EXTRA_KEY.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.CommonStatusCodes;

import org.json.JSONObject;

import java.util.List;

public class AccountPickerActivity extends Activity {
    static final String EXTRA_MODE = "stubs.mode";
    static final String MODE_SIGN_IN = "sign_in";
    static final String MODE_SAVE_PASSWORD = "save_password";
    public static final String MODE_PICK_CREDENTIAL = "pick_credential";
    static final String EXTRA_CLIENT_ID = "stubs.client_id";
    static final String EXTRA_ID_TOKEN_SUPPORTED = "stubs.id_token";
    static final String EXTRA_FILTER_AUTHORIZED = "stubs.filter_authorized";
    static final String EXTRA_PASSWORD_SUPPORTED = "stubs.password";
    static final String EXTRA_ID = "stubs.id";
    static final String EXTRA_PASSWORD_VALUE = "stubs.password_value";
    static final String RESULT_STATUS = "stubs.status";
    static final String RESULT_ID = "stubs.result.id";
    static final String RESULT_NAME = "stubs.result.name";
    static final String RESULT_ID_TOKEN = "stubs.result.id_token";
    static final String RESULT_PASSWORD = "stubs.result.password";

    public static Intent intent(android.content.Context context, String mode) {
        return new Intent(context, AccountPickerActivity.class).putExtra(EXTRA_MODE, mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String mode = in.getStringExtra(EXTRA_MODE);
        Intent out = new Intent();
        // A missing or unknown mode, or a pick with nothing saved, finishes at once with
        // RESULT_CANCELED and an empty result Intent.
        int resultCode = RESULT_CANCELED;
        if (MODE_SIGN_IN.equals(mode)) {
            resultCode = signIn(in, out);
        } else if (MODE_SAVE_PASSWORD.equals(mode)) {
            DeviceAccounts.saveCredential(this, in.getStringExtra(EXTRA_ID),
                    in.getStringExtra(EXTRA_PASSWORD_VALUE), null, null);
            resultCode = RESULT_OK;
        } else if (MODE_PICK_CREDENTIAL.equals(mode)) {
            Credential picked = pickCredential();
            if (picked != null) {
                out.putExtra(Credential.EXTRA_KEY, picked);
                resultCode = RESULT_OK;
            }
        }
        setResult(resultCode, out);
        finish();
    }

    private int signIn(Intent in, Intent out) {
        String clientId = in.getStringExtra(EXTRA_CLIENT_ID);
        DeviceAccounts.Account account = DeviceAccounts.account();
        // The device account wins only when id tokens are asked for and, if the request filters by
        // authorised accounts, the app is authorised already; otherwise the first saved password
        // credential is offered if password sign-in is on, else CANCELED.
        if (account != null && in.getBooleanExtra(EXTRA_ID_TOKEN_SUPPORTED, false)
                && (!in.getBooleanExtra(EXTRA_FILTER_AUTHORIZED, false)
                || DeviceAccounts.isAuthorized(this, clientId, account.email))) {
            // Choosing the account authorises the app for it.
            DeviceAccounts.authorize(this, clientId, account.email);
            out.putExtra(RESULT_STATUS, CommonStatusCodes.SUCCESS);
            out.putExtra(RESULT_ID, account.email);
            out.putExtra(RESULT_NAME, account.displayName);
            out.putExtra(RESULT_ID_TOKEN, DeviceAccounts.idToken(account, clientId));
            return RESULT_OK;
        }
        if (in.getBooleanExtra(EXTRA_PASSWORD_SUPPORTED, false)) {
            for (JSONObject c : DeviceAccounts.savedCredentials(this)) {
                if (c.has("password")) {
                    out.putExtra(RESULT_STATUS, CommonStatusCodes.SUCCESS);
                    out.putExtra(RESULT_ID, c.optString("id"));
                    out.putExtra(RESULT_PASSWORD, c.optString("password"));
                    return RESULT_OK;
                }
            }
        }
        out.putExtra(RESULT_STATUS, CommonStatusCodes.CANCELED);
        return RESULT_CANCELED;
    }

    /** The saved credential of the device's account if there is one, else the first saved. */
    private Credential pickCredential() {
        List<JSONObject> saved = DeviceAccounts.savedCredentials(this);
        if (saved.isEmpty()) {
            return null;
        }
        DeviceAccounts.Account account = DeviceAccounts.account();
        JSONObject pick = saved.get(0);
        for (JSONObject c : saved) {
            if (account != null && account.email.equals(c.optString("id"))) {
                pick = c;
                break;
            }
        }
        return Credential.fromJson(pick);
    }
}
