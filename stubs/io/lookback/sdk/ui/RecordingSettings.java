// Stand-in for the Lookback SDK's RecordingSettings (io.lookback.sdk, not on Maven Central): the recording
// screen's choices (front camera, microphone, resolution), kept in the app's preferences; listeners hear of a
// change.
package io.lookback.sdk.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecordingSettings {
    public interface Listener {
        void onSettingsChanged();
    }

    private static final String HIGH = "high";
    private static final String MEDIUM = "medium";
    private static final String LOW = "low";

    private final SharedPreferences preferences;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public RecordingSettings(Context context) {
        preferences = context.getSharedPreferences("lookback_settings", Context.MODE_PRIVATE);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public boolean isCameraEnabled() {
        return preferences.getBoolean("camera", false);
    }

    public void setCameraEnabled(boolean enabled) {
        preferences.edit().putBoolean("camera", enabled).apply();
        for (Listener listener : listeners) {
            listener.onSettingsChanged();
        }
    }

    public boolean isMicrophoneEnabled() {
        return preferences.getBoolean("microphone", true);
    }

    public String getResolution() {
        return preferences.getString("resolution", HIGH);
    }

    public String getMediumResolution() {
        return MEDIUM;
    }

    public String getLowResolution() {
        return LOW;
    }
}
