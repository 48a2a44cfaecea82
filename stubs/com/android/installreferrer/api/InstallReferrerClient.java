// Stand-in for the Play Install Referrer client (com.android.installreferrer:installreferrer), which can't
// reach the Play Store here. It answers with the referrer the store recorded when the app was installed:
// the system property stubs.install.referrer, or none (the app was installed outside the store).
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InstallReferrerClient {
    public static final String REFERRER_PROPERTY = "stubs.install.referrer";

    private final Context context;
    private boolean connected;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context.getApplicationContext());
        }
    }

    public static final class InstallReferrerResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
        public static final int DEVELOPER_ERROR = 3;
        public static final int PERMISSION_ERROR = 4;

        private InstallReferrerResponse() {
        }
    }

    /** Connects to the store's referrer service; the listener hears on the main thread. */
    public void startConnection(InstallReferrerStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = true;
            listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
        });
    }

    public void endConnection() {
        connected = false;
    }

    public boolean isReady() {
        return connected;
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        String referrer = System.getProperty(REFERRER_PROPERTY);
        long installTime = 0;
        if (referrer != null) {
            try {
                installTime = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                throw new RemoteException(e.getMessage());
            }
        }
        return new ReferrerDetails(referrer, installTime, installTime);
    }
}
