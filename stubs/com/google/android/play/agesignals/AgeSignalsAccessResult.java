// Stand-in for Play Age Signals' AgeSignalsAccessResult (com.google.android.play:age-signals).
package com.google.android.play.agesignals;

public final class AgeSignalsAccessResult {
    static final int SHARED = 1;
    static final int NOT_SHARED = 2;
    static final int VERIFICATION_REQUIRED = 3;
    private final Integer status;

    AgeSignalsAccessResult(Integer status) {
        this.status = status;
    }

    public Integer ageSignalsStatus() {
        return status;
    }
}
