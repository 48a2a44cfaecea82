/*
 * Builds the enter and exit transitions for an action view. The top view's background fades, the
 * action view layout slides up from or down past the frame bottom, and, when asked, the bottom
 * view scales back or forward. Each method collects its animators, plays them together, attaches
 * the listeners for its direction plus CleanupAL, and starts at once. The two methods use mirrored
 * values, so a change on one side needs the matching change on the other.
 */
package com.caldavia.android.pages.impl.animation.simulations

import android.animation.Animator
import android.animation.AnimatorSet
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.caldavia.android.pages.impl.animation.listeners.AvCloseAnimationAL
import com.caldavia.android.pages.impl.animation.listeners.AvStartAnimationAL
import com.caldavia.android.pages.impl.animation.listeners.CleanupAL
import com.caldavia.android.pages.impl.animation.listeners.SimExitBottomAdjustAL
import com.caldavia.android.pages.impl.animation.listeners.SimPullBackAdjustAL
import com.caldavia.android.pages.impl.animation.utils.AnimationPackage
import com.caldavia.android.pages.impl.animation.utils.Interpolators

object ActionViewManagerSimulations {
    /**
     * Starts the animation for the appearance of the ActionView.
     */
    fun startShowAnimation(
        activity: Activity,
        ap: AnimationPackage,
        topView: ViewGroup,
        topActionviewLayout: FrameLayout?,
        bottomView: ViewGroup,
        animateAppearance: Boolean,
        showOverlay: Boolean
    ) {

        val simulateAnimationCollections = SimulateAnimationCollections.instantiate(activity)
        val set = AnimatorSet()
        // A set is enough because playTogether ignores order. Every animator added is a new
        // instance, so none is dropped as a duplicate.
        val sceneTransitionAnimators = HashSet<Animator>()

        // The fade uses the long duration of 225 ms, so it keeps running for 25 ms after the 200
        // ms slide ends.
        sceneTransitionAnimators.add(
            simulateAnimationCollections.simBackgroundFadeIn(
                topView, Interpolators.avAddInterpolator
            )
        )
        // The layout starts one full frame height below its resting place and rises to translation
        // 0.
        sceneTransitionAnimators.add(
            simulateAnimationCollections.simEnterBottom(
                topActionviewLayout, Interpolators.avAddInterpolator
            )
        )
        // Without animateAppearance the bottom view keeps its scale and position, and only the
        // fade and slide run.
        if (animateAppearance) {
            sceneTransitionAnimators.add(
                simulateAnimationCollections.simPullBack(
                    bottomView, Interpolators.avAddInterpolator
                )
            )
        }

        set.playTogether(sceneTransitionAnimators)
        set.addListener(
            AvStartAnimationAL(
                activity, ap,
                topView, animateAppearance, showOverlay
            )
        )
        // This listener is registered whether or not the pull-back animator was added.
        set.addListener(SimPullBackAdjustAL(bottomView))
        set.addListener(CleanupAL(activity, ap));
        set.start()
    }

    /**
     * Starts the animation for the disappearance of the ActionView.
     */
    fun startCloseAnimation(
        activity: Activity,
        ap: AnimationPackage,
        topView: View,
        topActionViewLayout: FrameLayout,
        bottomView: View,
        animateDisappearance: Boolean
    ) {

        val sim = SimulateAnimationCollections.instantiate(activity)
        val set = AnimatorSet()
        val sceneTransitionAnimators = HashSet<Animator>()

        sceneTransitionAnimators.add(
            sim.simBackgroundFadeOut(
                topView, Interpolators.avAddInterpolator
            )
        )
        sceneTransitionAnimators.add(
            sim.simExitBottom(
                topActionViewLayout, Interpolators.avAddInterpolator
            )
        )
        if (animateDisappearance) {
            // The push forward starts from the bottom view's current scale and returns it to 1.0
            // with no vertical offset.
            sceneTransitionAnimators.add(
                sim.simPushForward(
                    bottomView, Interpolators.avAddInterpolator
                )
            )
        }

        set.playTogether(sceneTransitionAnimators)
        set.addListener(AvCloseAnimationAL(activity))
        set.addListener(SimExitBottomAdjustAL(topActionViewLayout))
        set.addListener(CleanupAL(activity, ap))
        set.start()
    }
}
