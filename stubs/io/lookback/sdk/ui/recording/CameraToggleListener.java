// Stand-in for the Lookback SDK's CameraToggleListener (io.lookback.sdk, not on Maven Central): keeps the
// toggle's new state in the recording settings.
package io.lookback.sdk.ui.recording;

import android.view.View;

class CameraToggleListener implements View.OnClickListener {
    private final CameraToggleButton button;

    CameraToggleListener(CameraToggleButton button) {
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        button.settings.setCameraEnabled(button.isChecked());
    }
}
