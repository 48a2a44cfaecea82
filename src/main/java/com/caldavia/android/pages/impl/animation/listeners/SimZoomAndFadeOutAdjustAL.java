package com.caldavia.android.pages.impl.animation.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.caldavia.android.util.QUtil;

/**
 * Pneumonic: Set Simplified composer Zoom, and Fade to opaque a Fully Animated state After Animation End.
 * <p/>
 * Resets the view's scale and alpha to 1 once the animation ends.
 *
 */
public class SimZoomAndFadeOutAdjustAL extends AnimatorListenerAdapter {
    private static final String TAG = QUtil.makeTagName(SimZoomAndFadeOutAdjustAL.class);

    private final View mView;

    public SimZoomAndFadeOutAdjustAL(View view) {
        mView = view;
    }

    /**
     * Both scale axes and alpha go back to 1. Resetting only one axis would leave the view
     * stretched.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        mView.setScaleX(1);
        mView.setScaleY(1);
        mView.setAlpha(1);
    }
}
