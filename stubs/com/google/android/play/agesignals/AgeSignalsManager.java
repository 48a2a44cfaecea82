// Stand-in for Play Age Signals' AgeSignalsManager (com.google.android.play:age-signals), answering as the
// store does when the user has not shared age signals with the app: access is NOT_SHARED and no age
// range is known.
package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AgeSignalsManager {
    AgeSignalsManager() {
    }

    public Task<AgeSignalsAccessResult> requestAgeSignalsAccess(AgeSignalsAccessRequest request) {
        return Tasks.forResult(new AgeSignalsAccessResult(AgeSignalsAccessResult.NOT_SHARED));
    }

    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        return Tasks.forResult(new AgeSignalsResult(null, null));
    }
}
