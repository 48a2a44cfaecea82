// Stand-in for Firebase Performance Monitoring's FirebasePerfUrlConnection (com.google.firebase:firebase-perf),
// whose service can't be reached here: the request is logged on the device (logcat, tag FirebasePerformance)
// and the connection is returned as it is.
package com.google.firebase.perf.network;

import android.util.Log;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        if (connection instanceof URLConnection) {
            Log.i("FirebasePerformance", "Network request: " + ((URLConnection) connection).getURL());
        }
        return connection;
    }
}
