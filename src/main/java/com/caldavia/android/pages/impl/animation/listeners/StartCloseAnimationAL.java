package com.caldavia.android.pages.impl.animation.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Makes the view visible with an alpha of 0 before animations begin.
 *
 */
public class StartCloseAnimationAL extends AnimatorListenerAdapter {
    private final View mView;

    public StartCloseAnimationAL(View view) {
        mView = view;
    }

    /**
     * The view becomes visible with alpha 0 before the first frame, so the animation starts from
     * fully transparent.
     */
    @Override
    public void onAnimationStart(Animator animation) {
        mView.setVisibility(View.VISIBLE);
        mView.setAlpha(0);
    }
}
