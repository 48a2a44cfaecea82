// Stand-in for the Lookback SDK's PerfectClickListener (io.lookback.sdk, not on Maven Central): closes the
// "we are recording" tip.
package io.lookback.sdk.ui.recording;

import android.app.Activity;
import android.view.View;

class PerfectClickListener implements View.OnClickListener {
    private final Activity activity;

    PerfectClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
