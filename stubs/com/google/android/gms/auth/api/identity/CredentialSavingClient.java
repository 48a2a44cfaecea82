// Stand-in for Google Identity Services' CredentialSavingClient (com.google.android.gms:play-services-auth),
// which can't reach Google here: savePassword answers with the save prompt (AccountPickerActivity), which
// keeps the password on the device and completes.
package com.google.android.gms.auth.api.identity;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class CredentialSavingClient {
    private final Context context;

    CredentialSavingClient(Context context) {
        this.context = context;
    }

    public Task<SavePasswordResult> savePassword(SavePasswordRequest request) {
        SignInPassword password = request.getSignInPassword();
        Intent prompt = AccountPickerActivity.intent(context, AccountPickerActivity.MODE_SAVE_PASSWORD)
                .putExtra(AccountPickerActivity.EXTRA_ID, password.getId())
                .putExtra(AccountPickerActivity.EXTRA_PASSWORD_VALUE, password.getPassword());
        return Tasks.forResult(new SavePasswordResult(SignInClient.pendingIntent(context, prompt)));
    }
}
