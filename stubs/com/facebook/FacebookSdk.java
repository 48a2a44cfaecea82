// Stand-in for the Facebook SDK's FacebookSdk (com.facebook.android:facebook-core), which can't reach
// Facebook here. As with the SDK's auto-initialisation, it is initialised once the app runs.
package com.facebook;

import android.app.Application;
import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    /**
     * Only keeps the context, while the SDK's sdkInitialize also reads settings such as the app ID
     * from the manifest.
     */
    public static synchronized void sdkInitialize(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
        }
    }

    public static synchronized boolean isInitialized() {
        if (applicationContext == null) {
            Application app = currentApplication();
            if (app != null) {
                sdkInitialize(app);
            }
        }
        return applicationContext != null;
    }

    static synchronized Context getApplicationContext() {
        if (!isInitialized()) {
            // The SDK throws FacebookSdkNotInitializedException here instead.
            throw new IllegalStateException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
        return applicationContext;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
