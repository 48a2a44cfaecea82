/*
 * Treats the scroll-away header as on when its setting is enabled for either the SCROLLAWAY or
 * FIXED variant.
 */
package com.caldavia.android.util

import com.caldavia.android.experiments.QSettings
import com.caldavia.android.experiments.SettingVariants

object ScrollawayHeaderUtil {
    /**
     * Lets Java callers use ScrollawayHeaderUtil.isEnabled() without going through INSTANCE.
     */
    @JvmStatic
    fun isEnabled(): Boolean =
        QSettings.SCROLLAWAY_HEADER.isEnabled(SettingVariants.SCROLLAWAY) ||
                QSettings.SCROLLAWAY_HEADER.isEnabled(SettingVariants.FIXED)
}
