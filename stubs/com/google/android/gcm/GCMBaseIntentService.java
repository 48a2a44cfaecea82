// Stand-in for the old Google Cloud Messaging client's GCMBaseIntentService (gcm.jar, never on Maven Central).
// Plain: it hands the intents the service would send (RECEIVE, REGISTRATION) to the callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    /**
     * The sender ids are dropped; the library keeps them for getSenderIds.
     */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            if (error != null) {
                // A recoverable error is dropped here, while the library schedules a retry with
                // backoff.
                if (!"SERVICE_NOT_AVAILABLE".equals(error) || !onRecoverableError(context, error)) {
                    onError(context, error);
                }
            } else if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(context, intent.getStringExtra("unregistered"));
            } else {
                onRegistered(context, intent.getStringExtra("registration_id"));
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
            } else {
                onMessage(context, intent);
            }
        }
    }
}
