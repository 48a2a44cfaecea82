// Stand-in for Play Age Signals' AgeSignalsManagerFactory (com.google.android.play:age-signals).
package com.google.android.play.agesignals;

import android.content.Context;

public final class AgeSignalsManagerFactory {
    private AgeSignalsManagerFactory() {
    }

    public static AgeSignalsManager create(Context context) {
        return new AgeSignalsManager();
    }
}
