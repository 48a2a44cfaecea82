// Stand-in for Smart Lock's CredentialsApi (com.google.android.gms:play-services-auth 20.x), reached
// through Auth.CredentialsApi with a GoogleApiClient: requests, saves and deletes act on the credentials
// saved on the device (DeviceAccounts).
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface CredentialsApi {
    PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request);

    PendingResult<Status> save(GoogleApiClient client, Credential credential);

    PendingResult<Status> delete(GoogleApiClient client, Credential credential);
}
