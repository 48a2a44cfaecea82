package com.caldavia.android.util

import android.content.res.Resources
import com.caldavia.android.R
import com.caldavia.android.experiments.QSettings

/**
 * Resolves enter/exit animation resource ids based on the fast native UI transitions setting.
 */
object AnimationProvider {

    /** Short duration (ms) used when the feature flag is on. */
    const val FAST_DURATION_MS = 200L

    /**
     * Read on every call, so a flag change applies to the next animation resolved.
     */
    private val isFast: Boolean
        get() = QSettings.FAST_NATIVE_UI_TRANSITIONS.isEnabled

    /**
     * Returns [FAST_DURATION_MS] when the flag is on, otherwise [controlMs].
     */
    fun durationMs(controlMs: Long): Long = if (isFast) FAST_DURATION_MS else controlMs

    /**
     * Duration for the lightweight toast slide.
     */
    fun getToastDurationMs(): Long = durationMs(300L)

    // ----------------- NAV PUSH -----------------

    fun navEnterEndDecelerate(res: Resources): Int = when {
        // RTL layouts get the mirrored resource, and each direction has its own fast variant.
        QUtil.isRTL(res) -> if (isFast) R.anim.enter_end_decelarate_rtl_fast else R.anim.enter_end_decelarate_rtl
        else -> if (isFast) R.anim.enter_end_decelarate_fast else R.anim.enter_end_decelarate
    }

    fun navExitStartAndFade(res: Resources): Int = when {
        QUtil.isRTL(res) -> if (isFast) R.anim.exit_start_and_fade_navstack_rtl_fast else R.anim.exit_start_and_fade_navstack_rtl
        else -> if (isFast) R.anim.exit_start_and_fade_navstack_fast else R.anim.exit_start_and_fade_navstack
    }

    // ----------------- NAV POP -----------------

    fun navEnterStartFadeIn(res: Resources): Int = when {
        QUtil.isRTL(res) -> if (isFast) R.anim.enter_start_fade_in_navstack_rtl_fast else R.anim.enter_start_fade_in_navstack_rtl
        else -> if (isFast) R.anim.enter_start_fade_in_navstack_fast else R.anim.enter_start_fade_in_navstack
    }

    fun navExitEndDecelerate(res: Resources): Int = when {
        QUtil.isRTL(res) -> if (isFast) R.anim.exit_end_decelarate_rtl_fast else R.anim.exit_end_decelarate_rtl
        else -> if (isFast) R.anim.exit_end_decelarate_fast else R.anim.exit_end_decelarate
    }

    // ----------------- CUSTOM TAB -----------------

    fun customTabEnter(): Int = if (isFast) R.anim.enter_start_fade_in_navstack_fast else R.anim.enter_start_fade_in_navstack

    /**
     * Reuses the nav pop exit resource and ignores RTL.
     */
    fun customTabExit(): Int = if (isFast) R.anim.exit_end_decelarate_fast else R.anim.exit_end_decelarate
}
