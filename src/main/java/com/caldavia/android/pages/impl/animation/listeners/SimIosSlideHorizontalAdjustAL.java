package com.caldavia.android.pages.impl.animation.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Pneumonic: Set Ios Slide Horizontal composer X Translation to 0 After Animation End
 * <p/>
 * Resets the view's horizontal translation once the animation ends.
 *
 */
public class SimIosSlideHorizontalAdjustAL extends AnimatorListenerAdapter {
    private final View mView;

    public SimIosSlideHorizontalAdjustAL(View view) {
        mView = view;
    }

    /**
     * Clears the X offset after the slide, so the view sits back at its layout position.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        mView.setTranslationX(0);
    }
}
