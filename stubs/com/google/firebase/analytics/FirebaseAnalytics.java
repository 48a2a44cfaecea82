// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), whose service can't be
// reached here: each event is logged on the device (logcat, tag FA, and files/analytics/events.txt).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final File events;

    private FirebaseAnalytics(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), "analytics");
        dir.mkdirs();
        events = new File(dir, "events.txt");
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context);
        }
        return instance;
    }

    /**
     * Any event name is written, synchronously on the caller's thread, unlike Firebase Analytics,
     * which rejects invalid or reserved names and logs in the background.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder().append(System.currentTimeMillis()).append(' ').append(name);
        if (params != null) {
            for (String key : params.keySet()) {
                line.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i("FA", "Logging event: " + line);
        synchronized (this) {
            try (FileWriter out = new FileWriter(events, true)) {
                out.write(line + "\n");
            } catch (IOException e) {
                Log.w("FA", "Could not keep the event", e);
            }
        }
    }
}
