// Stand-in for Play Age Signals' AgeSignalsResult (com.google.android.play:age-signals).
package com.google.android.play.agesignals;

public final class AgeSignalsResult {
    private final Integer ageLower;
    private final Integer ageUpper;

    AgeSignalsResult(Integer ageLower, Integer ageUpper) {
        this.ageLower = ageLower;
        this.ageUpper = ageUpper;
    }

    public Integer ageLower() {
        return ageLower;
    }

    public Integer ageUpper() {
        return ageUpper;
    }
}
