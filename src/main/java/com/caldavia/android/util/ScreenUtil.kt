/*
 * Reads display metrics from the app context's resources and exposes pixel width and height,
 * returning null metrics or 0 sizes whenever the context or its resources are null.
 */
package com.caldavia.android.util

import android.util.DisplayMetrics
import com.caldavia.android.Quora

object ScreenUtil {
    fun getDisplayMetrics(): DisplayMetrics? {
            val context = Quora.getContext()
            if (context != null) {
                val resources = context.resources
                if (resources != null) {
                    return resources.displayMetrics
                }
            }
            return null
        }

    fun getScreenWidth(): Int {
            val metrics = getDisplayMetrics()
            return metrics?.widthPixels ?: 0
        }

    /**
     * Only this getter is a Java static method; Java code reaches the other two through
     * ScreenUtil.INSTANCE.
     */
    @JvmStatic
    fun getScreenHeight(): Int {
            val metrics = getDisplayMetrics()
            return metrics?.heightPixels ?: 0
        }
}
