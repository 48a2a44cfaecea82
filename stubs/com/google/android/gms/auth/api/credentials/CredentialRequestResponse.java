// Stand-in for Smart Lock's CredentialRequestResponse (com.google.android.gms:play-services-auth 20.x).
package com.google.android.gms.auth.api.credentials;

/**
 * Keeps the credential itself, unlike the library's response, which wraps a
 * CredentialRequestResult.
 */
public class CredentialRequestResponse {
    private final Credential credential;

    CredentialRequestResponse(Credential credential) {
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }
}
