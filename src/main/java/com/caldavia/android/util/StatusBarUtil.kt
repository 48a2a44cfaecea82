package com.caldavia.android.util

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View

object StatusBarUtil {
    /**
     * Lays the activity's content out under the status bar, which the app draws transparent.
     * Other visibility flags are kept.
     */
    @Suppress("DEPRECATION")
    fun drawBehindStatusBar(activity: Activity) {
        val decorView = activity.window.decorView
        decorView.systemUiVisibility = decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    @Suppress("DEPRECATION")
    fun stopDrawingBehindStatusBar(activity: Activity) {
        val decorView = activity.window.decorView
        decorView.systemUiVisibility = decorView.systemUiVisibility and
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN.inv()
    }

    /**
     * The platform's status_bar_height dimension, 0 when the device has none.
     */
    fun getStatusBarHeightFromRes(context: Context): Int {
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * The height the status bar takes in the laid out window, from the resource before the first
     * layout.
     */
    fun getStatusBarHeight(activity: Activity): Int {
        val frame = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(frame)
        return if (frame.top > 0) frame.top else getStatusBarHeightFromRes(activity)
    }

    /**
     * A display cutout taller than the status bar pushes content further down.
     */
    fun getStatusBarHeightWithCutoutInset(activity: Activity): Int {
        return Math.max(getStatusBarHeightFromRes(activity), CutoutUtil.getSafeInsetTop(activity) ?: 0)
    }
}
