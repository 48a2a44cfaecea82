package com.caldavia.android.util

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import com.caldavia.android.components.activities.QBaseActivity

object StatusBarUtil {

    /**
     * Lays the content out under a transparent status bar. Other system UI flags, such as the
     * icon color mode, are kept.
     */
    fun drawBehindStatusBar(activity: Activity) {
        val window = activity.window
        val decorView = window.decorView
        @Suppress("DEPRECATION")
        decorView.systemUiVisibility = decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
    }

    /**
     * Undoes drawBehindStatusBar: the content starts below the status bar again, which gets the
     * theme's default color.
     */
    fun stopDrawingBehindStatusBar(activity: QBaseActivity) {
        val decorView = activity.window.decorView
        @Suppress("DEPRECATION")
        decorView.systemUiVisibility = decorView.systemUiVisibility and
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN.inv()
        QThemeUtil.setDefaultStatusBarColor(activity)
    }

    /**
     * The height the status bar takes on screen now: the top of the window's visible frame, or the
     * system dimension while the window is not laid out yet.
     */
    fun getStatusBarHeight(activity: QBaseActivity): Int {
        val frame = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(frame)
        return if (frame.top > 0) frame.top else getStatusBarHeightFromRes(activity)
    }

    /**
     * The system's status_bar_height dimension, or 0 when the system has none.
     */
    fun getStatusBarHeightFromRes(activity: Activity): Int {
        val resources = activity.resources
        val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) resources.getDimensionPixelSize(resId) else 0
    }

    /**
     * On a display with a cutout at the top, the status bar is at least as tall as the cutout.
     */
    fun getStatusBarHeightWithCutoutInset(activity: Activity): Int {
        val height = getStatusBarHeightFromRes(activity)
        val cutoutInset = CutoutUtil.getSafeInsetTop(activity) ?: 0
        return maxOf(height, cutoutInset)
    }
}
