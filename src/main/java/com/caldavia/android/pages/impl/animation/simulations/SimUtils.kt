/*
 * Builds float animators for view translation, with the endpoints given as fractions of a size
 * range instead of pixels.
 */
package com.caldavia.android.pages.impl.animation.simulations

import android.animation.ObjectAnimator
import android.view.View
import com.caldavia.android.util.QUtil

object SimUtils {
    /**
     * propertyName must name a float property of View, because ObjectAnimator resolves the
     * property by that name.
     */
    enum class PercentProp(val propertyName: String) {
        TRANSLATE_X("translationX"),
        TRANSLATE_Y("translationY"),
    }

    /**
     * Multiplies the fraction by max - min. For example, with min 0 and max 1080, a fraction of
     * 0.5 gives 540 and 1.0 gives 1080.
     */
    private fun convertPercentageToValue(
        min: Float, max: Float,
        percent: Float
    ): Float {
        val range = max - min
        return percent * range
    }

    fun makePercentAnimator(
        v: View?, prop: PercentProp,
        min: Float, max: Float,
        fromPercent: Float, toPercent: Float
    ): ObjectAnimator {
        val fromValue = convertPercentageToValue(min, max, fromPercent)
        val toValue = convertPercentageToValue(min, max, toPercent)
        return ObjectAnimator.ofFloat(
            v, prop.propertyName,
            fromValue, toValue
        )
    }

    private val TAG = QUtil.makeTagName(SimUtils::class.java)
}
