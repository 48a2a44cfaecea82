// Stand-in for Google Auth's Auth entry points (com.google.android.gms:play-services-auth 20.x), which
// can't reach Google here. The two Apis build a local client for GoogleApiClient that connects at once,
// on the client's looper, as on a device with Play services; CredentialsApi and GoogleSignInApi answer
// from the device (DeviceAccounts).
package com.google.android.gms.auth.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.identity.DeviceAccounts;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class Auth {
    private Auth() {
    }

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API =
            new Api<>("Auth.GOOGLE_SIGN_IN_API", new LocalClientBuilder<GoogleSignInOptions>(), new Api.ClientKey<>());
    public static final Api<Api.ApiOptions.NoOptions> CREDENTIALS_API =
            new Api<>("Auth.CREDENTIALS_API", new LocalClientBuilder<Api.ApiOptions.NoOptions>(), new Api.ClientKey<>());

    public static final CredentialsApi CredentialsApi = new CredentialsApi() {
        @Override
        public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
            // Nothing leaves the device: the saved credentials are matched on whichever thread
            // first calls await or, for a callback, on the client's looper, while Play services
            // answers from its own process.
            return new Done<>(client, () -> requestResult(client.getContext(), request),
                    () -> new CredentialRequestResult(new Status(CommonStatusCodes.API_NOT_CONNECTED), null));
        }

        @Override
        public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
            return new Done<>(client, () -> {
                DeviceAccounts.saveCredential(client.getContext(), credential.getId(), credential.getPassword(),
                        credential.getAccountType(), credential.getName());
                return Status.RESULT_SUCCESS;
            }, () -> new Status(CommonStatusCodes.API_NOT_CONNECTED));
        }

        @Override
        public PendingResult<Status> delete(GoogleApiClient client, Credential credential) {
            return new Done<>(client, () -> DeviceAccounts.deleteCredential(client.getContext(),
                    credential.getId(), credential.getAccountType())
                    ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.ERROR, "No such credential"),
                    () -> new Status(CommonStatusCodes.API_NOT_CONNECTED));
        }
    };

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return GoogleSignIn.resultFromIntent(data);
        }
    };

    private static CredentialRequestResult requestResult(Context context, CredentialRequest request) {
        List<Credential> matches = CredentialsClient.matches(context, request);
        if (matches.size() == 1) {
            return new CredentialRequestResult(Status.RESULT_SUCCESS, matches.get(0));
        }
        // With several matches this status carries no resolution PendingIntent, unlike the one
        // CredentialsClient.request builds, so the app gets no picker to start from it.
        return new CredentialRequestResult(new Status(matches.isEmpty()
                ? CommonStatusCodes.SIGN_IN_REQUIRED : CommonStatusCodes.RESOLUTION_REQUIRED), null);
    }

    private interface Work<R> {
        R run();
    }

    /**
     * The result of a call through a GoogleApiClient: done on the device when the client is connected,
     * API_NOT_CONNECTED otherwise; a callback waits for the connection and runs on the client's looper.
     */
    private static final class Done<R extends Result> extends PendingResult<R> {
        private final GoogleApiClient client;
        private final Work<R> work;
        private final Work<R> notConnected;
        private R result;
        private boolean canceled;

        Done(GoogleApiClient client, Work<R> work, Work<R> notConnected) {
            this.client = client;
            this.work = work;
            this.notConnected = notConnected;
        }

        private synchronized R get() {
            if (result == null) {
                result = client.isConnected() ? work.run() : notConnected.run();
            }
            return result;
        }

        /**
         * Neither await waits: the result is worked out at once on the calling thread, so a client
         * still connecting yields API_NOT_CONNECTED and any timeout is ignored, whereas Play
         * services blocks until the result arrives or the time runs out.
         */
        @Override
        public R await() {
            return get();
        }

        @Override
        public R await(long time, TimeUnit unit) {
            return get();
        }

        /**
         * Cancelling only stops a pending callback; a later await still runs the work and returns
         * its result, whereas Play services hands back a CANCELED status.
         */
        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback) {
            // As Play services queues a call until its client has connected, the result waits for
            // the connection (told at once when the client is connected already).
            client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(android.os.Bundle hint) {
                    client.unregisterConnectionCallbacks(this);
                    if (!canceled) {
                        callback.onResult(get());
                    }
                }

                @Override
                public void onConnectionSuspended(int cause) {
                }
            });
        }

        /**
         * The timeout is ignored here: the callback waits for the connection however long it
         * takes, while Play services delivers a timed-out status once the time passes.
         */
        @Override
        public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    }

    /** Builds a client that has nothing to bind to: it binds and connects as soon as its looper runs. */
    private static final class LocalClientBuilder<O> extends Api.AbstractClientBuilder<LocalClient, O> {
        @Override
        public LocalClient buildClient(Context context, Looper looper, ClientSettings settings, O options,
                                       GoogleApiClient.ConnectionCallbacks callbacks,
                                       GoogleApiClient.OnConnectionFailedListener failed) {
            return new LocalClient(looper, callbacks::onConnected);
        }

        @Override
        public LocalClient buildClient(Context context, Looper looper, ClientSettings settings, O options,
                                       com.google.android.gms.common.api.internal.ConnectionCallbacks callbacks,
                                       com.google.android.gms.common.api.internal.OnConnectionFailedListener failed) {
            return new LocalClient(looper, callbacks::onConnected);
        }
    }

    private interface OnConnected {
        void onConnected(android.os.Bundle hint);
    }

    private static final class LocalClient implements Api.Client {
        private final Handler handler;
        private final OnConnected onConnected;
        private volatile boolean connected;

        LocalClient(Looper looper, OnConnected onConnected) {
            this.handler = new Handler(looper);
            this.onConnected = onConnected;
        }

        @Override public int getMinApkVersion() { return 0; }
        @Override public Intent getSignInIntent() { return null; }
        @Override public android.os.IBinder getServiceBrokerBinder() { return null; }
        @Override public String getEndpointPackageName() { return "com.google.android.gms"; }
        @Override public String getLastDisconnectMessage() { return null; }
        @Override public Set<Scope> getScopesForConnectionlessNonSignIn() { return Collections.emptySet(); }

        @Override
        public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            // GoogleApiClient connects and asks for the service from worker threads; it hears of the
            // binding, then (once it asks for the service) of the connection, on its own looper.
            handler.post(() -> {
                connected = true;
                callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
            });
        }

        @Override public void disconnect() { connected = false; }
        @Override public void disconnect(String reason) { connected = false; }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override
        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
            handler.post(() -> onConnected.onConnected(null));
        }

        @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }
        @Override public boolean isConnected() { return connected; }
        @Override public boolean isConnecting() { return false; }
        @Override public boolean providesSignIn() { return false; }
        @Override public boolean requiresAccount() { return false; }
        @Override public boolean requiresGooglePlayServices() { return false; }
        @Override public boolean requiresSignIn() { return false; }
        @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
        @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
    }
}
