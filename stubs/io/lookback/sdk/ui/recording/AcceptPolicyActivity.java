// Stand-in for the Lookback SDK's AcceptPolicyActivity (io.lookback.sdk, not on Maven Central): plain, the
// policy screen itself is not here.
package io.lookback.sdk.ui.recording;

import android.app.Activity;

public class AcceptPolicyActivity extends Activity {
}
