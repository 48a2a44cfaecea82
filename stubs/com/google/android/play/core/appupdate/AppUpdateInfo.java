// Stand-in for Play In-App Updates' AppUpdateInfo (com.google.android.play:app-update).
package com.google.android.play.core.appupdate;

/**
 * Holds only availability, unlike Play's, which also gives availableVersionCode and
 * isUpdateTypeAllowed.
 */
public final class AppUpdateInfo {
    private final int updateAvailability;

    AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    public int updateAvailability() {
        return updateAvailability;
    }
}
