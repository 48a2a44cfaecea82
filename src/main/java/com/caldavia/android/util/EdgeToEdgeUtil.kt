/*
 * Applies system-bar and cutout insets as view padding, but only when the app runs edge to edge,
 * which means SDKVersionUtil.hasVanillaIceCream() and a target SDK of at least 35.
 */
package com.caldavia.android.util

import android.content.Context
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object EdgeToEdgeUtil {
    fun isEdgeToEdgeEnabled(context: Context): Boolean {
        return SDKVersionUtil.hasVanillaIceCream() && QUtil.getTargetSDK(context) >= 35
    }

    fun applyNonTopWindowInsetsPadding(view: View?, context: Context) {
        applyWindowInsetsPadding(view, context, false)
    }

    fun applyWindowInsetsPadding(view: View?, context: Context, includeTop: Boolean = true) {
        if (view != null && isEdgeToEdgeEnabled(context)) {
            ViewCompat.setOnApplyWindowInsetsListener(view) { v, windowInsets ->
                val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
                // Example: insets (0, 63, 0, 48) with includeTop false and an existing top padding
                // of 10 give padding (0, 10, 0, 48).
                val top = if (includeTop) insets.top else v.paddingTop
                v.setPadding(insets.left, top, insets.right, insets.bottom)
                // Returning CONSUMED stops these insets from reaching child views.
                WindowInsetsCompat.CONSUMED
            }
        }
    }
}
