/*
 * Returns the display cutout's top safe inset in pixels, or null when SDKVersionUtil.hasQ() is
 * false, the display is unavailable, or there is no cutout.
 */
package com.caldavia.android.util

import android.app.Activity

object CutoutUtil {
    fun getSafeInsetTop(activity: Activity): Int? {
        if (SDKVersionUtil.hasQ()) {
            @Suppress("DEPRECATION")
            val display = activity.windowManager?.defaultDisplay
            val displayCutout = display?.cutout
            if (displayCutout != null) {
                return displayCutout.safeInsetTop
            }
        }
        return null
    }
}
