package com.caldavia.android.pages.impl.animation.utils

import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

import androidx.interpolator.view.animation.FastOutSlowInInterpolator

/**
 * Interpolators utility class defines interpolators used in page animations.
 */
object Interpolators {

    /**
     * Creates a cubic approx interpolator for the accelerate curve
     */
    @JvmStatic val avAccelerateCubicInterpolator: Interpolator get() {
        // A factor of 1.5 gives t^3, hence "cubic". At t=0.5 the output is 0.125. Each call
        // returns a new instance.
        return AccelerateInterpolator(1.5f)
    }

    /**
     * Creates a cubic approx interpolator for the decelerate curve.
     */
    @JvmStatic val avDecelerateCubicInterpolator: Interpolator get() {
        // The mirror curve, 1-(1-t)^3. At t=0.5 the output is 0.875.
        return DecelerateInterpolator(1.5f)
    }

    /**
     * Creates the fast-out-slow-in curve used when adding pages.
     */
    @JvmStatic val avAddInterpolator: Interpolator get() {
        return FastOutSlowInInterpolator()
    }

}
