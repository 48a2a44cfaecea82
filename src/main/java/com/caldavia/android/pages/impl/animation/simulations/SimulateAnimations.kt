/*
 * Turns scale, alpha and translation ranges into unstarted Animator objects for one view, with
 * translations given as fractions of a frame size captured at construction. Each builder makes one
 * ObjectAnimator per property, groups several in an AnimatorSet played together, and sets one
 * duration on the whole. Every result then passes through asConfig for the optional interpolator
 * and listeners. The companion object holds the shared durations that SimulateAnimationCollections
 * reads.
 */
package com.caldavia.android.pages.impl.animation.simulations

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import java.util.Locale

/**
 * SimulateAnimations
 *
 * Builds scale, fade and translate animators; translations are given as
 * fractions of the frame's width and height.
 */
class SimulateAnimations(frame: ViewGroup) {
    /**
     * The size is captured once, and later layout changes are not seen. That is why
     * SimulateAnimationCollections builds a new instance when the frame size changes.
     */
    private val mFrameWidth = frame.width
    private val mFrameHeight = frame.height

    companion object {
        // animation durations
        var DEFAULT_ANIM_DURATION_LONG_AV = 0L
        var DEFAULT_ANIM_DURATION_SHORT_AV = 0L

        init{
            reloadDurations()
        }
        /**
         * Sets the short duration to 200 ms and the long one to 225 ms. These values are read when
         * an animator is built, so a change affects only animators built afterwards.
         */
        fun reloadDurations(){
            DEFAULT_ANIM_DURATION_SHORT_AV = 200L
            DEFAULT_ANIM_DURATION_LONG_AV = 225L
        }

        private val TAG = QUtil.makeTagName(SimulateAnimations::class.java)
    }

    init {
        // A zero width or height would turn every fraction-based translation on that axis into 0
        // px. In that case the frame's tag and size are reported through QLog.fatal, and a frame
        // without a String tag shows as <no tag>.
        if (mFrameWidth == 0 || mFrameHeight == 0) {
            val tag = frame.tag as? String
            val name = tag ?: "<no tag>"
            val error = String.format(
                Locale.US,
                "ViewGroup has a zero dimension [tag=%s width=%d height=%d]",
                name, mFrameWidth, mFrameHeight
            )
            QLog.fatal(TAG, error)
        }
    }

    fun animScaleAndFade(
        v: View?,
        duration: Long,
        fromXScale: Float,
        toXScale: Float,
        fromYScale: Float,
        toYScale: Float,
        fromAlpha: Float,
        toAlpha: Float,
        interpolator: Interpolator?,
        vararg listeners: Animator.AnimatorListener?
    ): Animator {
        val anim1 = ObjectAnimator.ofFloat(v, "scaleX", fromXScale, toXScale)
        val anim2 = ObjectAnimator.ofFloat(v, "scaleY", fromYScale, toYScale)
        val anim3 = ObjectAnimator.ofFloat(v, "alpha", fromAlpha, toAlpha)
        val animSet = AnimatorSet()
        animSet.playTogether(anim1, anim2, anim3)
        // Setting the duration on the set applies it to each child, so all three properties finish
        // together.
        animSet.setDuration(duration)
        asConfig(animSet, interpolator, *listeners)
        return animSet
    }

    fun animScaleAndTranslate(
        v: View?,
        duration: Long,
        fromXScale: Float,
        toXScale: Float,
        fromYScale: Float,
        toYScale: Float,
        fromXTranslate: Float,
        toXTranslate: Float,
        fromYTranslate: Float,
        toYTranslate: Float,
        interpolator: Interpolator?,
        vararg listeners: Animator.AnimatorListener?
    ): Animator {
        val anim1 = ObjectAnimator.ofFloat(v, "scaleX", fromXScale, toXScale)
        val anim2 = ObjectAnimator.ofFloat(v, "scaleY", fromYScale, toYScale)
        // With min 0 and max mFrameWidth the fraction becomes pixels. For example, 0.5 on a 1080
        // px frame gives 540 px.
        val anim3 = SimUtils.makePercentAnimator(
            v, SimUtils.PercentProp.TRANSLATE_X,
            0.0f, mFrameWidth.toFloat(), fromXTranslate, toXTranslate
        )
        val anim4 = SimUtils.makePercentAnimator(
            v, SimUtils.PercentProp.TRANSLATE_Y,
            0.0f, mFrameHeight.toFloat(), fromYTranslate, toYTranslate
        )
        val animSet = AnimatorSet()
        animSet.playTogether(anim1, anim2, anim3, anim4)
        animSet.setDuration(duration)
        asConfig(animSet, interpolator, *listeners)
        return animSet
    }

    fun animTranslate(
        v: View?,
        duration: Long,
        fromXTranslate: Float,
        toXTranslate: Float,
        fromYTranslate: Float,
        toYTranslate: Float,
        interpolator: Interpolator?,
        vararg listeners: Animator.AnimatorListener?
    ): Animator {
        // Unlike animScaleAndTranslate, this leaves scale alone. Both axes are always animated, so
        // an axis given 0 to 0 is held at translation 0 for the whole run.
        val anim3 = SimUtils.makePercentAnimator(
            v, SimUtils.PercentProp.TRANSLATE_X,
            0f, mFrameWidth.toFloat(), fromXTranslate, toXTranslate
        )
        val anim4 = SimUtils.makePercentAnimator(
            v, SimUtils.PercentProp.TRANSLATE_Y,
            0f, mFrameHeight.toFloat(), fromYTranslate, toYTranslate
        )
        val animSet = AnimatorSet()
        animSet.playTogether(anim3, anim4)
        animSet.setDuration(duration)
        asConfig(animSet, interpolator, *listeners)
        return animSet

    }

    fun fade(
        v: View?,
        duration: Long,
        alphaStart: Float,
        alphaEnd: Float,
        interpolator: Interpolator?,
        vararg listeners: Animator.AnimatorListener?
    ): Animator {
        // A single property needs no set, so the duration is set on the animator directly.
        val animator = ObjectAnimator.ofFloat(v, "alpha", alphaStart, alphaEnd)
        animator.duration = (duration)
        asConfig(animator, interpolator, *listeners)
        return animator
    }

    /**
     * On an AnimatorSet the interpolator is applied to each child. A null interpolator keeps the
     * animator's current one, and null listeners are skipped, so callers may pass nulls.
     */
    private fun asConfig(
        anim: Animator, interpolator: Interpolator?,
        vararg listeners: Animator.AnimatorListener?
    ) {
        if (interpolator != null) {
            anim.interpolator = interpolator
        }
        for (listener in listeners) {
            if (listener != null) {
                anim.addListener(listener)
            }
        }
    }
}
