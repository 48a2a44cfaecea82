package com.caldavia.android.fragments.qwvf

import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.caldavia.android.util.SDKVersionUtil

/**
 * Hides the status bar and navigation bar for a single [Window], along with notch handling on
 * Android P and later, and restores their prior state when leaving fullscreen mode.
 *
 * Calls to [enter] and [exit] should always be paired to handle the case where multiple pages
 * within the window request fullscreen. This works by keeping track of a counter, which is
 * incremented when [enter] is called and decremented when [exit] is called.
 */
class FullscreenSystemBars(private val window: Window) {
    private val insetsController: WindowInsetsControllerCompat = WindowCompat.getInsetsController(window, window.decorView)!!

    private var activePages = 0

    private var wasFullscreen = false
    private var originalSystemBarsBehavior = 0
    private var originalCutoutMode = 0

    fun enter() {
        // Post-increment: only the first enter (count 0 -> 1) saves the original state and hides
        // the bars; nested calls just count.
        if (activePages++ != 0) {
            return
        }

        originalSystemBarsBehavior = insetsController.systemBarsBehavior
        // Remembered so that exit does not clear a fullscreen flag the window already had before
        // enter.
        wasFullscreen = window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0
        if (SDKVersionUtil.hasPie()) {
            originalCutoutMode = window.attributes.layoutInDisplayCutoutMode
            // Assigning back to window.attributes makes the window apply the changed cutout mode.
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController.hide(WindowInsetsCompat.Type.navigationBars())
    }

    fun exit() {
        // An unpaired exit is ignored so the count never goes negative.
        if (activePages == 0) {
            return
        }

        // Only the last exit (1 -> 0) restores. With two pages in fullscreen, the first exit
        // leaves the bars hidden.
        if (--activePages != 0) {
            return
        }

        if (SDKVersionUtil.hasPie()) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = originalCutoutMode
            }
        }
        insetsController.show(WindowInsetsCompat.Type.navigationBars())
        insetsController.systemBarsBehavior = originalSystemBarsBehavior
        // Cleared only if the flag was not already set when enter saved the state.
        if (!wasFullscreen) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }
}
