/*
 * Builds and starts animator sets for modal transitions from animators that
 * SimulateAnimationCollections supplies for the given activity. Showing or closing a modal over
 * another view plays three animators together: a background fade, the modal content opening or
 * closing, and a zoom-and-fade of the view behind. The intracontainer variants instead slide two
 * views horizontally against each other. Every set gets a CleanupAL for the package, but only the
 * two show sets also get a ModalFinishAL. All listeners are attached before start, and each method
 * returns as soon as its set starts.
 */
package com.caldavia.android.pages.impl.animation.simulations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.caldavia.android.pages.impl.animation.listeners.CleanupAL;
import com.caldavia.android.pages.impl.animation.listeners.ModalFinishAL;
import com.caldavia.android.pages.impl.animation.listeners.SimIosSlideHorizontalAdjustAL;
import com.caldavia.android.pages.impl.animation.listeners.SimZoomAndFadeOutAdjustAL;
import com.caldavia.android.pages.impl.animation.listeners.StartCloseAnimationAL;
import com.caldavia.android.pages.impl.animation.utils.AnimationPackage;
import com.caldavia.android.pages.impl.animation.utils.Interpolators;
import com.caldavia.android.pages.impl.containers.modal.ModalContainer;

public class ModalManagerSimulations {
    // Dismiss the background content shift percentage within [0,1]
    private static final float IOS_SLIDE_DISTANCE       = 0.1f;

    // Pauses and initial delays, in millis
    private static final long  MODAL_ANIM_DELAY         = 75,
                               MODAL_ZOOM_DURATION      = 150,
                               START_ANIM_DELAY         = 100,
                               TOTAL_ANIM_DURATION      = 300;

    public static void startShowAnimation(Activity act, AnimationPackage ap, final ModalContainer mc,
                                          boolean withDelay, ViewGroup bgView,
                                          FrameLayout content, ViewGroup simView)
    {
        SimulateAnimationCollections sac = SimulateAnimationCollections.instantiate(act);

        Animator bgAnim        = sac.simBackgroundFadeIn(bgView, Interpolators.getModalShowInterpolator()),
                 contentAnim   = sac.simModalOpen(content, Interpolators.getModalShowInterpolator()),
                 simContentAnim = sac.simZoomAndFadeOut(simView, Interpolators.getModalShowInterpolator());

        // With the delay, the view behind starts at 100 ms and the background and modal at 175 ms,
        // so the view behind moves 75 ms earlier; without it all three start together.
        if (withDelay) {
            bgAnim.setStartDelay(START_ANIM_DELAY + MODAL_ANIM_DELAY);
            contentAnim.setStartDelay(START_ANIM_DELAY + MODAL_ANIM_DELAY);

            simContentAnim.setStartDelay(START_ANIM_DELAY);
        }

        AnimatorSet animSet = new AnimatorSet();

        // Listener callbacks fire in the order they were added, so at the end the zoom adjustment
        // runs before CleanupAL, then ModalFinishAL.
        animSet.addListener(new SimZoomAndFadeOutAdjustAL(simView));
        animSet.addListener(new CleanupAL(act, ap));
        animSet.addListener(new ModalFinishAL(ap));
        
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                // The top pagelet's view becomes visible as soon as the set starts, even while its
                // child animators are still in their start delay.
                mc.peekTopPagelet().getQbfViewWrapper().setVisibility(View.VISIBLE);
            }
        });

        animSet.playTogether(bgAnim, contentAnim, simContentAnim);
        animSet.start();
    }

    public static void startShowAnimationIntracontainer(Activity act, AnimationPackage ap, ViewGroup top, ViewGroup bottom) {
        SimulateAnimationCollections sac = SimulateAnimationCollections.instantiate(act);
        AnimatorSet animSet = new AnimatorSet();
        // The top view slides from 1 to 0 while the view under it shifts from 0 to
        // -IOS_SLIDE_DISTANCE, that is -0.1.
        Animator slideFrom = sac.simIosSlideHorizontal(top, 1.f, 0.f, Interpolators.getModalCloseInterpolator()),
                 slideTo = sac.simIosSlideHorizontal(bottom, 0f, -IOS_SLIDE_DISTANCE, Interpolators.getModalCloseInterpolator());
        
        // Only the bottom view gets the slide adjustment listener on show; the close variant gives
        // it to the top view.
        animSet.addListener(new SimIosSlideHorizontalAdjustAL(bottom));
        animSet.addListener(new CleanupAL(act, ap));
        animSet.addListener(new ModalFinishAL(ap));

        animSet.playTogether(slideFrom, slideTo);
        animSet.start();
    }

    public static void startCloseAnimation(Activity act, AnimationPackage ap, ViewGroup bgView,
                                           FrameLayout content, View simView)
    {
        SimulateAnimationCollections sac = SimulateAnimationCollections.instantiate(act);

        Animator bgAnim         = sac.simBackgroundFadeOut(bgView, Interpolators.getModalCloseInterpolator()),
                 contentAnim    = sac.simModalClose(content, Interpolators.getModalCloseInterpolator()),
                 simContentAnim = sac.simZoomAndFadeOut(simView, Interpolators.getModalCloseInterpolator());

        // Only the zoom behind is delayed, by 150 ms, so the modal begins closing before the view
        // behind moves.
        simContentAnim.setStartDelay(MODAL_ZOOM_DURATION);

        AnimatorSet animSet = new AnimatorSet();

        // No ModalFinishAL on close; StartCloseAnimationAL and the zoom adjustment both act on
        // simView and fire ahead of CleanupAL.
        animSet.addListener(new StartCloseAnimationAL(simView));
        animSet.addListener(new SimZoomAndFadeOutAdjustAL(simView));
        animSet.playTogether(bgAnim, contentAnim, simContentAnim);
        animSet.addListener(new CleanupAL(act, ap));
        animSet.start();
    }

    public static void startCloseAnimationIntracontainer(Activity act, AnimationPackage ap, ViewGroup top, ViewGroup bottom) {
        SimulateAnimationCollections sac = SimulateAnimationCollections.instantiate(act);
        AnimatorSet animSet = new AnimatorSet();
        // Reverses the show slide: the top view goes from 0 out to 1 and the view under it returns
        // from -0.1 to 0.
        Animator slideFrom = sac.simIosSlideHorizontal(top, 0.f, 1.f, Interpolators.getModalCloseInterpolator()),
                 slideTo = sac.simIosSlideHorizontal(bottom, -IOS_SLIDE_DISTANCE, 0f, Interpolators.getModalCloseInterpolator());

        animSet.addListener(new SimIosSlideHorizontalAdjustAL(top));

        animSet.playTogether(slideFrom, slideTo);
        animSet.addListener(new CleanupAL(act, ap));
        animSet.start();
    }
}
