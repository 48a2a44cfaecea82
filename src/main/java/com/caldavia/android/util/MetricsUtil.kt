/*
 * Converts between dp and pixels using the screen density; both throw RuntimeException when
 * display metrics are unavailable.
 */
package com.caldavia.android.util

object MetricsUtil {
    @JvmStatic
    fun dpToPx(dp: Float): Int {
        val displayMetrics = ScreenUtil.getDisplayMetrics() ?: throw RuntimeException()
        // Adding 0.5 rounds to nearest for non-negative values: 10dp at density 2.75 is 27.5 + 0.5
        // = 28px.
        return (dp * displayMetrics.density + 0.5f).toInt()
    }

    @JvmStatic
    fun pxToDp(px: Int): Float {
        val displayMetrics = ScreenUtil.getDisplayMetrics() ?: throw RuntimeException()
        // No rounding here: 28px at density 2.75 gives about 10.18dp.
        return px / displayMetrics.density
    }
}
