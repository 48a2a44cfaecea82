// Stand-in for the Lookback SDK's HintTextListener (io.lookback.sdk, not on Maven Central): refreshes the hint
// when the recording settings change.
package io.lookback.sdk.ui.recording;

import io.lookback.sdk.ui.RecordingSettings;

class HintTextListener implements RecordingSettings.Listener {
    private final HintText hintText;

    HintTextListener(HintText hintText) {
        this.hintText = hintText;
    }

    @Override
    public void onSettingsChanged() {
        hintText.refreshText();
    }
}
