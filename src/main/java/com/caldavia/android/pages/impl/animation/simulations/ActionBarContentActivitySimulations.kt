/*
 * Runs a paired show-and-hide transition between two stacked view groups. OPEN brings vgTop in
 * while vgBottom shrinks and fades, and CLOSE sends vgTop out while vgBottom scales and fades back
 * in. Every branch gets its two animators from the shared SimulateAnimationCollections instance
 * and hands them to playTwoTogether, which starts them as one set with the page-level listeners
 * attached. When isAnon is true the top view moves vertically, and when it is false the top view
 * moves horizontally.
 */
package com.caldavia.android.pages.impl.animation.simulations

import android.animation.Animator
import android.animation.AnimatorSet
import android.view.ViewGroup
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.pages.impl.animation.listeners.AvStartAnimation2AL
import com.caldavia.android.pages.impl.animation.listeners.CleanupAL
import com.caldavia.android.pages.impl.animation.listeners.SimExitBottomAdjustAL
import com.caldavia.android.pages.impl.animation.listeners.SimExitFadeAdjustAL
import com.caldavia.android.pages.impl.animation.listeners.SimExitRightAdjustAL
import com.caldavia.android.pages.impl.animation.utils.AnimationPackage
import com.caldavia.android.pages.impl.animation.utils.Interpolators

object ActionBarContentActivitySimulations {


    /**
     * Starts the animation right away. The activity must already hold a laid-out R.id.main_content
     * frame, because every translation is sized from that frame.
     */
    fun runAnimations(
        qba: QBaseActivity,
        ap: AnimationPackage,
        function: AnimationFunction,
        vgTop: ViewGroup,
        vgBottom: ViewGroup,
        isAnon: Boolean
    ) {
        val simulateAnimationCollections = SimulateAnimationCollections.instantiate(qba)

        val decelerate = Interpolators.avDecelerateCubicInterpolator
        val accelerate = Interpolators.avAccelerateCubicInterpolator
        when (function) {
            AnimationFunction.OPEN -> {
                val bottomView = vgBottom
                // A null interpolator keeps the animator's default timing. The bottom view's scale
                // and alpha both go from 1.0 down to 0.8.
                val animationHide = simulateAnimationCollections.simExitFade(bottomView, null)
                animationHide.addListener(SimExitFadeAdjustAL(bottomView))

                // With isAnon the top view rises from one frame height below; otherwise it slides
                // in from one frame width to the right. Both branches share the same hide
                // animator.
                if (isAnon) {
                    val animationShow =
                        simulateAnimationCollections.simEnterBottom(vgTop, decelerate)
                    playTwoTogether(qba, ap, isAnon, animationShow, animationHide)
                } else {
                    val animationShow = simulateAnimationCollections.simEnterRight(vgTop)
                    playTwoTogether(qba, ap, isAnon, animationShow, animationHide)
                }


            }
            AnimationFunction.CLOSE -> {
                if (isAnon) {
                    val topViewBottom = vgTop
                    // This mirrors the anonymous OPEN: vgTop drops by one frame height on the
                    // decelerate curve while vgBottom returns from 0.8 to full scale and alpha.
                    val animationHide = simulateAnimationCollections.simExitBottom(topViewBottom, decelerate)
                    animationHide.addListener(SimExitBottomAdjustAL(topViewBottom))

                    val animationShow = simulateAnimationCollections.simEnterFade(vgBottom, null)

                    playTwoTogether(qba, ap, isAnon, animationShow, animationHide)
                } else {
                    val topViewRight = vgTop
                    // The non-anonymous close is the only path that uses the accelerate curve, so
                    // the top view speeds up as it leaves to the right.
                    val animationHide = simulateAnimationCollections.simExitRight(topViewRight, accelerate)
                    animationHide.addListener(SimExitRightAdjustAL(topViewRight))


                    val animationShow = simulateAnimationCollections.simEnterFade(vgBottom, null)
                    playTwoTogether(qba, ap, isAnon, animationShow, animationHide)
                }
            }
        }
    }

    /**
     * Both listeners go on the outer set, so they see the start and end of the combined run.
     * AvStartAnimation2AL is added first, so it is notified before CleanupAL.
     */
    private fun playTwoTogether(
        qba: QBaseActivity,
        ap: AnimationPackage,
        isAnon: Boolean,
        animationShow: Animator,
        animationHide: Animator
    ) {
        val animatorSet = AnimatorSet()
        animatorSet.addListener(AvStartAnimation2AL(qba, ap, isAnon))
        animatorSet.addListener(CleanupAL(qba, ap))
        // Show and hide start together and each keeps its own interpolator. Both use the short
        // duration, which reloadDurations sets to 200 ms, so they also end together.
        animatorSet.playTogether(animationShow, animationHide)
        animatorSet.start()
    }

    enum class AnimationFunction {
        OPEN, CLOSE
    }
}
