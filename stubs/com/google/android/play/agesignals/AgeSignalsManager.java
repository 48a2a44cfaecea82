// Stand-in for Play Age Signals' AgeSignalsManager (com.google.android.play:age-signals), answering as the
// store does for this device's user, from the system property stubs.play.age_signals read at each request:
// "not_shared" (the default, when unset): the user has not shared age signals, and no age range is known;
// "verification_required": the user must verify their age with the store first; "shared:LOWER-UPPER": the
// user shares an age range, either bound may be left out ("shared:13-15", "shared:18-", "shared").
package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AgeSignalsManager {
    public static final String AGE_SIGNALS_PROPERTY = "stubs.play.age_signals";

    AgeSignalsManager() {
    }

    public Task<AgeSignalsAccessResult> requestAgeSignalsAccess(AgeSignalsAccessRequest request) {
        String answer = System.getProperty(AGE_SIGNALS_PROPERTY, "not_shared");
        if (answer.equals("shared") || answer.startsWith("shared:")) {
            return Tasks.forResult(new AgeSignalsAccessResult(AgeSignalsAccessResult.SHARED));
        } else if (answer.equals("verification_required")) {
            return Tasks.forResult(new AgeSignalsAccessResult(AgeSignalsAccessResult.VERIFICATION_REQUIRED));
        } else if (answer.equals("not_shared")) {
            return Tasks.forResult(new AgeSignalsAccessResult(AgeSignalsAccessResult.NOT_SHARED));
        }
        return Tasks.forException(new IllegalArgumentException(AGE_SIGNALS_PROPERTY + ": no such answer: " + answer));
    }

    /** The shared age range; none when the user shares no range. */
    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        String answer = System.getProperty(AGE_SIGNALS_PROPERTY, "not_shared");
        if (!answer.startsWith("shared:")) {
            return Tasks.forResult(new AgeSignalsResult(null, null));
        }
        String[] range = answer.substring("shared:".length()).split("-", -1);
        return Tasks.forResult(new AgeSignalsResult(bound(range[0]), range.length > 1 ? bound(range[1]) : null));
    }

    private static Integer bound(String age) {
        return age.isEmpty() ? null : Integer.valueOf(age);
    }
}
