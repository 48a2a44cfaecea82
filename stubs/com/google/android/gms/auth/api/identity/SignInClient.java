// Stand-in for Google Identity Services' One Tap SignInClient (com.google.android.gms:play-services-auth),
// which can't reach Google here. beginSignIn answers as the device would: with the device's account
// (DeviceAccounts) or a saved password, through a PendingIntent that opens the account picker, or with
// status 16 "Cannot find a matching credential." when nothing matches the request.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

/**
 * A class here, where Play's SignInClient is an interface, and it lacks getSignInIntent and the
 * phone-number hint methods.
 */
public final class SignInClient {
    private static int nextRequest = 1;
    private final Context context;

    SignInClient(Context context) {
        this.context = context;
    }

    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        BeginSignInRequest.GoogleIdTokenRequestOptions google = request.getGoogleIdTokenRequestOptions();
        boolean idToken = google != null && google.isSupported();
        boolean passwords = request.getPasswordRequestOptions() != null
                && request.getPasswordRequestOptions().isSupported();
        String clientId = idToken ? google.getServerClientId() : null;
        boolean filter = idToken && google.filterByAuthorizedAccounts();
        if (idToken && clientId == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR,
                    "Server client id is required.")));
        }

        DeviceAccounts.Account account = DeviceAccounts.account();
        boolean match = idToken && account != null
                && (!filter || DeviceAccounts.isAuthorized(context, clientId, account.email));
        if (!match && passwords) {
            for (JSONObject c : DeviceAccounts.savedCredentials(context)) {
                match |= c.has("password");
            }
        }
        if (!match) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED,
                    "Cannot find a matching credential.")));
        }
        Intent picker = AccountPickerActivity.intent(context, AccountPickerActivity.MODE_SIGN_IN)
                .putExtra(AccountPickerActivity.EXTRA_CLIENT_ID, clientId)
                .putExtra(AccountPickerActivity.EXTRA_ID_TOKEN_SUPPORTED, idToken)
                .putExtra(AccountPickerActivity.EXTRA_FILTER_AUTHORIZED, filter)
                .putExtra(AccountPickerActivity.EXTRA_PASSWORD_SUPPORTED, passwords);
        // The task comes back already complete, where Play's completes only after Play services
        // answers.
        return Tasks.forResult(new BeginSignInResult(pendingIntent(context, picker)));
    }

    /** Reads the picker's answer; a dismissed or failed picker throws its status. */
    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        if (data == null) {
            throw new ApiException(Status.RESULT_INTERNAL_ERROR);
        }
        int status = data.getIntExtra(AccountPickerActivity.RESULT_STATUS, CommonStatusCodes.INTERNAL_ERROR);
        if (status != CommonStatusCodes.SUCCESS) {
            throw new ApiException(new Status(status));
        }
        return new SignInCredential(data.getStringExtra(AccountPickerActivity.RESULT_ID),
                data.getStringExtra(AccountPickerActivity.RESULT_NAME),
                data.getStringExtra(AccountPickerActivity.RESULT_ID_TOKEN),
                data.getStringExtra(AccountPickerActivity.RESULT_PASSWORD));
    }

    /** One Tap's sign-out only ends auto-selection; authorisations and saved passwords stay. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    static synchronized PendingIntent pendingIntent(Context context, Intent intent) {
        return PendingIntent.getActivity(context, nextRequest++, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }
}
