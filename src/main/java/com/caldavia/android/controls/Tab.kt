/*
 * Custom tab view made of an icon, a numeric badge text and a badge dot, inflated from one layout
 * by each constructor. QTabBar sets and re-themes its icon and drives the badge through setBadge,
 * which leaves at most one of the two badge views visible at a time.
 */
package com.caldavia.android.controls

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.caldavia.android.R
import com.caldavia.android.util.QThemeUtil

/**
 * Tab view for QTabBar
 */
class Tab : RelativeLayout {
    private var icon: ImageView? = null
    private var mBadgeText: TextView? = null
    private var mBadgeDot: View? = null

    /**
     * The code-only constructor, which QTabBar uses, also assigns the view id R.id.tab; the two
     * attribute constructors leave the id unset.
     */
    constructor(context: Context) : super(context, null) {
        this.id = R.id.tab
        LayoutInflater.from(context).inflate(R.layout.tab, this)
        icon = findViewById(R.id.icon)
        mBadgeText = findViewById(R.id.badge)
        mBadgeDot = findViewById(R.id.badge_dot)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.tab, this)
        icon = findViewById(R.id.icon)
        mBadgeText = findViewById(R.id.badge)
        mBadgeDot = findViewById(R.id.badge_dot)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.tab, this)
        icon = findViewById(R.id.icon)
        mBadgeText = findViewById(R.id.badge)
        mBadgeDot = findViewById(R.id.badge_dot)
    }

    fun setTabImageDrawable(drawable: Drawable?) {
        icon?.setImageDrawable(drawable)
    }

    /**
     * Applies the current theme's badge drawable as the background of both badge views, so they
     * follow a theme change.
     */
    fun updateBadgeDrawable() {
        val ctw = ContextThemeWrapper(context, QThemeUtil.getThemeId())
        val drawable = QThemeUtil.getThemeDrawable(ctw, R.attr.tabbar_badge_drawable)
        mBadgeText?.background = drawable
        mBadgeDot?.background = drawable
    }

    fun setIconVisibility(visibility: Int) {
        icon?.visibility = visibility
    }

    /**
     * An empty or "0" count hides both views. Otherwise style "dot", in any letter case, shows
     * only the dot and the count is not displayed; any other style, null included, shows the count
     * as text, so ("5", "number") displays "5".
     */
    fun setBadge(count: String, style: String?) {
        if ("" == count || "0" == count) {
            mBadgeText?.visibility = View.GONE
            mBadgeDot?.visibility = View.GONE
        } else if ("dot".equals(style, ignoreCase = true)) {
            mBadgeText?.visibility = View.GONE
            mBadgeDot?.visibility = View.VISIBLE
        } else {
            mBadgeDot?.visibility = View.GONE
            mBadgeText?.visibility = View.VISIBLE
            mBadgeText?.text = count
        }
    }
}
