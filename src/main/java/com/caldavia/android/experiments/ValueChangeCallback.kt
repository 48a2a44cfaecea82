/*
 * QSettingsManager calls settingChanged with true on an experiment's first accepted message.
 */
package com.caldavia.android.experiments

interface ValueChangeCallback {
    fun settingChanged(isFromAppFirstLoad:Boolean)
}
