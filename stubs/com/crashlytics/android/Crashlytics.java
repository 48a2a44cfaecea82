// Stand-in for the old Fabric Crashlytics SDK's Crashlytics (never on Maven Central). Plain: start, log and
// logException go to logcat (tag CrashlyticsCore).
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "CrashlyticsCore";

    private Crashlytics() {
    }

    public static void start(Context context) {
        Log.i(TAG, "Initializing Crashlytics for " + context.getPackageName());
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal", throwable);
    }
}
