package com.caldavia.android.toolbar.gallery

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * A grid cell that is as tall as it is wide, whatever height its layout asks for.
 */
class SquareRelativeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
