// Stand-in for the Lookback SDK's UserTeamClickListener (io.lookback.sdk, not on Maven Central): plain, the user and team button
// opens none of the SDK's screens, which are not here.
package io.lookback.sdk.ui.recording;

import android.view.View;

class UserTeamClickListener implements View.OnClickListener {
    UserTeamClickListener(RecordingActivity activity) {
    }

    @Override
    public void onClick(View v) {
    }
}
