// Stand-in for the Lookback SDK's RecordClickListener (io.lookback.sdk, not on Maven Central): stops the
// running recording, or asks the system for screen capture, whose answer comes to the activity's
// onActivityResult.
package io.lookback.sdk.ui.recording;

import android.view.View;

import io.lookback.sdk.Lookback;

class RecordClickListener implements View.OnClickListener {
    private final RecordingActivity activity;

    RecordClickListener(RecordingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.serviceApi.isRecording()) {
            Lookback.stopRecording(activity);
        } else {
            activity.startActivityForResult(activity.projectionManager().createScreenCaptureIntent(), 0);
        }
    }
}
