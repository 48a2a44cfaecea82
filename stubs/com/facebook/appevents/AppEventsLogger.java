// Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.android:facebook-core), which can't reach
// Facebook here: each event is logged on the device (logcat, tag AppEvents, and files/appevents/events.txt).
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AppEventsLogger {
    private final File events;

    private AppEventsLogger(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), "appevents");
        dir.mkdirs();
        events = new File(dir, "events.txt");
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder line = new StringBuilder().append(System.currentTimeMillis()).append(' ').append(eventName);
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                line.append(' ').append(key).append('=').append(parameters.get(key));
            }
        }
        Log.i("AppEvents", line.toString());
        // Unlike the SDK, which queues events for a background thread to send, this stub appends
        // each event to the file on the calling thread.
        synchronized (AppEventsLogger.class) {
            try (FileWriter out = new FileWriter(events, true)) {
                out.write(line + "\n");
            } catch (IOException e) {
                Log.w("AppEvents", "Could not keep the event", e);
            }
        }
    }
}
