// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), whose service can't be
// reached here. Reports stay on the device: log lines, non-fatal exceptions and the user id go to
// files/crashlytics/log.txt of the app, and an uncaught exception leaves a mark there, so the next run
// can tell that the last one crashed.
package com.google.firebase.crashlytics;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    private final File dir;
    private final File log;
    private final File crashMark;
    private final boolean crashedLastRun;

    private FirebaseCrashlytics(Application app) {
        dir = new File(app.getFilesDir(), "crashlytics");
        dir.mkdirs();
        log = new File(dir, "log.txt");
        crashMark = new File(dir, "crashed");
        // The mark of an uncaught exception belongs to the run before this one.
        crashedLastRun = crashMark.exists();
        crashMark.delete();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            write("FATAL in thread " + thread.getName(), e);
            try {
                crashMark.createNewFile();
            } catch (IOException ignored) {
            }
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }

    /** The SDK starts with the application, so the instance belongs to the running app. */
    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics(currentApplication());
        }
        return instance;
    }

    public void log(String message) {
        write(message, null);
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "A null throwable was passed to recordException. Ignoring.");
            return;
        }
        write("Non-fatal", throwable);
    }

    public void setUserId(String identifier) {
        write("User id: " + identifier, null);
    }

    /** Whether the app's previous run ended in an uncaught exception. */
    public boolean didCrashOnPreviousExecution() {
        return crashedLastRun;
    }

    private synchronized void write(String message, Throwable throwable) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (PrintWriter out = new PrintWriter(new FileWriter(log, true))) {
            out.println(time + " " + message);
            if (throwable != null) {
                throwable.printStackTrace(out);
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not write the local report", e);
        }
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
    }
}
