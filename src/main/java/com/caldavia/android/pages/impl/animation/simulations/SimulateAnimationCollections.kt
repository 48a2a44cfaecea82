/*
 * Holds one shared set of named transitions: fades, push and pull scaling, and slides to or from
 * the right and bottom. Each transition is a fixed set of values passed to a SimulateAnimations
 * built from the activity's main content frame. instantiate reuses the instance until that frame's
 * width or height changes, so translations stay measured against the current frame size. A
 * translation value of 1.0 means one full frame width or height away from the resting position.
 * Every method returns an unstarted Animator, and callers combine and start them.
 */
package com.caldavia.android.pages.impl.animation.simulations

import android.animation.Animator
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import com.caldavia.android.R
import com.caldavia.android.pages.impl.animation.utils.Interpolators
import com.caldavia.android.util.QUtil

/**
 * SimulateAnimationCollections
 *
 * Flyweight singleton for SimulateAnimations
 */
class SimulateAnimationCollections private constructor(frame: ViewGroup){
    /**
     * This is built from the same frame as the size fields below, so the cached size is the size
     * the translations were computed with.
     */
    private val animations = SimulateAnimations(frame)
    private val frameWidth = frame.width
    private val frameHeight = frame.height

    companion object {
        private val TAG = QUtil.makeTagName(SimulateAnimationCollections::class.java)
        // The single shared instance is replaced when the frame's measured size changes.
        private var sim: SimulateAnimationCollections? = null
        // Each call reads the activity's frame, and the existing instance is kept while its size
        // matches. The first call throws if R.id.main_content is absent.
        @JvmStatic
        fun instantiate(a: Activity): SimulateAnimationCollections {
            val frame = a.findViewById<ViewGroup?>(R.id.main_content)
            val s = sim
            // When an instance exists and the frame lookup returns null, the old instance is kept
            // instead of failing.
            if (s == null || (frame != null && (s.frameWidth != frame.width || s.frameHeight != frame.height))) {
                sim = SimulateAnimationCollections(frame!!)
            }
            return sim as SimulateAnimationCollections
        }
    }

    /**
     * Both background fades use the long 225 ms duration, while every other method here uses the
     * short 200 ms.
     */
    fun simBackgroundFadeOut(v: View?, interp: Interpolator?): Animator {
        return animations.fade(
            v, SimulateAnimations.DEFAULT_ANIM_DURATION_LONG_AV, 1.0f, 0.0f,
            interp
        )
    }

    fun simBackgroundFadeIn(v: View?, interp: Interpolator?): Animator {
        return animations.fade(
            v, SimulateAnimations.DEFAULT_ANIM_DURATION_LONG_AV, 0f, 1.0f,
            interp
        )
    }

    /**
     * Starting from the view's current scale lets a push forward follow a full or partial pull
     * back without a jump. The Y offset moves from -0.02 of the frame height back to 0.
     */
    fun simPushForward(v: View, interp: Interpolator?): Animator {
        val currXScale = v.scaleX
        val currYScale = v.scaleY
        return animations.animScaleAndTranslate(
            v, SimulateAnimations.DEFAULT_ANIM_DURATION_SHORT_AV,
            currXScale, 1.0f, currYScale, 1.0f,
            0.0f, 0.0f, -0.02f, 0.0f,
            interp
        )
    }

    /**
     * Scale goes from 1.0 to 0.95 and Y goes from 0 to -0.02 of the frame height. On a 2000 px
     * tall frame the view rises 40 px.
     */
    fun simPullBack(v: View?, interp: Interpolator?): Animator {
        return animations.animScaleAndTranslate(
            v, SimulateAnimations.DEFAULT_ANIM_DURATION_SHORT_AV,
            1.0f, 0.95f, 1.00f, 0.95f,
            0.0f, 0.0f, 0.0f, -0.02f,
            interp
        )
    }

    /**
     * X goes from 0 to 1.0, so the view ends shifted by the full frame width.
     */
    fun simExitRight(v: View?, interp: Interpolator?): Animator {
        return animations.animTranslate(
            v, SimulateAnimations.DEFAULT_ANIM_DURATION_SHORT_AV,
            0.0f, 1.0f, 0.0f, 0.0f,
            interp
        )
    }

    /**
     * The interpolator is fixed to the decelerate cubic curve, so callers cannot choose one here,
     * unlike in simExitRight.
     */
    fun simEnterRight(v: View?): Animator {
        return animations.animTranslate(
            v, SimulateAnimations.DEFAULT_ANIM_DURATION_SHORT_AV,
            1.0f, 0.0f, 0.0f, 0.0f,
            Interpolators.avDecelerateCubicInterpolator
        )
    }

    /**
     * Scale and alpha both go from 0.8 to 1.0, so the view starts partly visible. simExitFade is
     * the exact reverse.
     */
    fun simEnterFade(v: View?, interp: Interpolator?): Animator {
        return animations.animScaleAndFade(
            v, SimulateAnimations.DEFAULT_ANIM_DURATION_SHORT_AV,
            0.8f, 1.00f, 0.8f, 1.0f,
            0.8f, 1.0f,
            interp
        )
    }

    fun simExitFade(v: View?, interp: Interpolator?): Animator {
        return animations.animScaleAndFade(
            v, SimulateAnimations.DEFAULT_ANIM_DURATION_SHORT_AV,
            1.00f, 0.8f, 1.0f, 0.80f,
            1.0f, 0.8f,
            interp
        )
    }

    /**
     * Y goes from 1.0 to 0, so the view starts one frame height below its resting place.
     */
    fun simEnterBottom(v: View?, interp: Interpolator?): Animator {
        return animations.animTranslate(
            v, SimulateAnimations.DEFAULT_ANIM_DURATION_SHORT_AV,
            0.0f, 0.0f, 1.0f, 0.0f,
            interp
        )
    }

    /**
     * Y goes from 0 to 1.0, so the view ends one frame height below where it started.
     */
    fun simExitBottom(v: View?, interp: Interpolator?): Animator {
        return animations.animTranslate(
            v, SimulateAnimations.DEFAULT_ANIM_DURATION_SHORT_AV,
            0.0f, 0.0f, 0.0f, 1.0f,
            interp
        )
    }
}
