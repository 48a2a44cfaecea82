// Stand-in for Smart Lock's CredentialsClient (com.google.android.gms:play-services-auth 20.x), which
// can't reach Google here: a request is answered from the credentials saved on the device
// (DeviceAccounts): one match is returned, several need the picker (a resolution), none is
// SIGN_IN_REQUIRED.
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.auth.api.identity.AccountPickerActivity;
import com.google.android.gms.auth.api.identity.DeviceAccounts;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CredentialsClient {
    private final Context context;

    CredentialsClient(Context context) {
        this.context = context;
    }

    /**
     * Answers synchronously from saved credentials: the returned Task is already complete, while
     * Play services completes it later from its own process.
     */
    public Task<CredentialRequestResponse> request(CredentialRequest request) {
        List<Credential> matches = matches(context, request);
        if (matches.size() == 1) {
            return Tasks.forResult(new CredentialRequestResponse(matches.get(0)));
        }
        if (matches.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        PendingIntent picker = PendingIntent.getActivity(context, 18,
                AccountPickerActivity.intent(context, AccountPickerActivity.MODE_PICK_CREDENTIAL),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(
                new Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, picker)));
    }

    /** The saved credentials that answer the request. */
    public static List<Credential> matches(Context context, CredentialRequest request) {
        List<Credential> list = new ArrayList<>();
        for (JSONObject c : DeviceAccounts.savedCredentials(context)) {
            boolean password = c.has("password");
            // Password credentials match on password support, the others by account type.
            if ((password && request.isPasswordLoginSupported())
                    || (!password && request.getAccountTypes().contains(c.optString("accountType")))) {
                list.add(Credential.fromJson(c));
            }
        }
        return list;
    }
}
