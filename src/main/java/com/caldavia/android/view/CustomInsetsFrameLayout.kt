/*
 * Keeps only the bottom system-window inset, zeroing left, top and right before normal FrameLayout
 * handling; e.g. insets (0, 63, 0, 126) become (0, 0, 0, 126).
 */
package com.caldavia.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.WindowInsets
import android.widget.FrameLayout

class CustomInsetsFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        return super.onApplyWindowInsets(insets.replaceSystemWindowInsets(0, 0, 0, insets.systemWindowInsetBottom))
    }
}
