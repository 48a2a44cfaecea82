// Stand-in for the Lookback SDK's record of the user's consent (io.lookback.sdk, not on Maven Central): whether
// the recording policy was accepted, kept in the app's preferences.
package io.lookback.sdk.app;

import android.content.Context;
import android.content.SharedPreferences;

public class Consent {
    private final SharedPreferences preferences;

    Consent(Context context) {
        preferences = context.getSharedPreferences("lookback_consent", Context.MODE_PRIVATE);
    }

    public boolean isPolicyAccepted() {
        return preferences.getBoolean("policy_accepted", false);
    }
}
