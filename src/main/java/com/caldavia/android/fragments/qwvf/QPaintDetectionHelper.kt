/*
 * Reports paint detection as enabled unless the DISABLE_PAINT_DETECTION setting is turned on.
 */
package com.caldavia.android.fragments.qwvf

import com.caldavia.android.experiments.QSettings

class QPaintDetectionHelper {
    companion object {
        @JvmStatic
        fun isEnabled(): Boolean {
            return !QSettings.DISABLE_PAINT_DETECTION.isEnabled
        }
    }
}
