package com.caldavia.android.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.caldavia.android.util.QUtil

/**
 * Gravity is chosen once, from the text the base constructor read from attributes; later text
 * changes do not move the icon.
 */
class CustomExtendedFloatingActionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null): ExtendedFloatingActionButton(context, attrs) {
    init {
        // if text is empty and layout direction is rtl (right to left), put the icon at the end, otherwise at the start
        val iconGravity = if (QUtil.isRTL(context.resources) && TextUtils.isEmpty(text)) ICON_GRAVITY_END else ICON_GRAVITY_START

        setIconGravity(iconGravity)
    }
}
