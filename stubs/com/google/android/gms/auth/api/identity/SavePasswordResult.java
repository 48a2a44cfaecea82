// Stand-in for Google Identity Services' SavePasswordResult (com.google.android.gms:play-services-auth):
// the PendingIntent of the device's save prompt.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public final class SavePasswordResult {
    private final PendingIntent pendingIntent;

    SavePasswordResult(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}
