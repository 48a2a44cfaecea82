// Stand-in for the Lookback SDK's RecordingPreferences (io.lookback.sdk, not on Maven Central): the recording
// screen's flags in its preferences.
package io.lookback.sdk.ui.recording;

import android.content.SharedPreferences;

class RecordingPreferences {
    private final SharedPreferences preferences;

    RecordingPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    boolean shouldShowRecordingTip() {
        return preferences.getBoolean("show_recording_tip", true);
    }

    void setShowRecordingTip(boolean show) {
        preferences.edit().putBoolean("show_recording_tip", show).apply();
    }

    boolean isTipVisible() {
        return preferences.getBoolean("tip_visible", true);
    }
}
