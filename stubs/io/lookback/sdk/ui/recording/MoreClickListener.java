// Stand-in for the Lookback SDK's MoreClickListener (io.lookback.sdk, not on Maven Central): plain, the more button
// opens none of the SDK's screens, which are not here.
package io.lookback.sdk.ui.recording;

import android.view.View;

class MoreClickListener implements View.OnClickListener {
    MoreClickListener(RecordingActivity activity) {
    }

    @Override
    public void onClick(View v) {
    }
}
