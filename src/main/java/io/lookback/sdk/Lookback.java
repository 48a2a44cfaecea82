package io.lookback.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import io.lookback.sdk.app.LookbackCore;
import io.lookback.sdk.record.Recorder;
import io.lookback.sdk.ui.recording.AcceptPolicyActivity;
import io.lookback.sdk.ui.recording.RecordingActivity;

/**
 * The entry point to the Lookback SDK.
 */
public class Lookback {

    /**
     * Set once by init. Nothing here resets it.
     */
    private static boolean initialized;
    private static Endpoint endpoint;

    /**
     * Below API 21 (Android 5.0), every public method returns silently without doing anything.
     */
    private static boolean hasRequiredApiLevel() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Initialize the Lookback library.
     *
     * @param application the current application
     */
    public static synchronized void init(final Application application, final String token) {
        // Repeated calls are ignored, so the token from the first call stays in effect.
        if (!hasRequiredApiLevel() || initialized) {
            return;
        }
        initialized = true;
        LookbackCore.init(application);
        endpoint = new Endpoint(token);
        LookbackCore.getInstance().setEndpoint(endpoint);
    }

    /**
     * Opens the recording screen, or the policy screen if the policy has not been accepted yet.
     *
     * @param context the context
     * @throws IllegalStateException when called before Lookback.init(...)
     */
    public static synchronized void show(Context context, String testId) {
        show(context, testId, null);
    }

    /**
     * Opens the recording screen, or the policy screen if the policy has not been accepted yet.
     *
     * @param context the context
     * @param token the token handed to the opened screen, or null
     * @throws IllegalStateException when called before Lookback.init(...)
     */
    public static synchronized void show(Context context, String testId, String token) {
        if (!hasRequiredApiLevel()) {
            return;
        }
        // This check comes after the API-level test, so devices below API 21 never throw.
        if (!initialized) {
            throw new IllegalStateException("Lookback.init(...) must be called first.");
        }
        // Every call overwrites the user id on the shared endpoint with testId.
        endpoint.setUserId(testId);

        if (LookbackCore.getInstance().getConsent().isPolicyAccepted()) {
            startActivity(context, token, RecordingActivity.class);
        } else {
            startActivity(context, token, AcceptPolicyActivity.class);
        }
    }

    private static void startActivity(Context context, String token, Class<? extends Activity> cls) {
        Intent intent = new Intent(context, cls);
        // NEW_TASK is required when the context is not an Activity, for example the Application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (token != null) {
            intent.putExtra("token", token);
        }
        context.startActivity(intent);
    }

    /**
     * Stops the current recording, if there is one.
     *
     * @param context the context
     * @throws IllegalStateException when called before Lookback.init(...)
     */
    public static synchronized void stopRecording(Context context) {
        if (!hasRequiredApiLevel()) {
            return;
        }
        if (!initialized) {
            throw new IllegalStateException("Lookback.init(...) must be called first.");
        }
        Recorder recorder = LookbackCore.getInstance().getRecorder();
        // Does nothing when there is no recorder.
        if (recorder != null) {
            recorder.stop(context);
        }
    }

}
