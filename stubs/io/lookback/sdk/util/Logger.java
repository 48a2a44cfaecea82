// Stand-in for the Lookback SDK's Logger (io.lookback.sdk, not on Maven Central): to logcat.
package io.lookback.sdk.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "Lookback";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
