// Stand-in for the Lookback SDK's LogOutClickListener (io.lookback.sdk, not on Maven Central): plain, the log-out button
// opens none of the SDK's screens, which are not here.
package io.lookback.sdk.ui.recording;

import android.view.View;

class LogOutClickListener implements View.OnClickListener {
    LogOutClickListener(RecordingActivity activity) {
    }

    @Override
    public void onClick(View v) {
    }
}
