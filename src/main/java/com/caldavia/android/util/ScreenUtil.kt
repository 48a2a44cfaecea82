package com.caldavia.android.util

import android.util.DisplayMetrics
import com.caldavia.android.Quora

object ScreenUtil {
    /**
     * Returns null when there is no application context or it has no resources; screenWidth and
     * screenHeight then read as 0.
     */
    val displayMetrics: DisplayMetrics?
        get() {
            val context = Quora.getContext()
            if (context != null) {
                val resources = context.resources
                if (resources != null) {
                    return resources.displayMetrics
                }
            }
            return null
        }

    val screenWidth: Int
        get() {
            val metrics = displayMetrics
            return metrics?.widthPixels ?: 0
        }

    val screenHeight: Int
        get() {
            val metrics = displayMetrics
            return metrics?.heightPixels ?: 0
        }
}
