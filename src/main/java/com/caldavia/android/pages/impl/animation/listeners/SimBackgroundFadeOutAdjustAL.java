package com.caldavia.android.pages.impl.animation.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.caldavia.android.util.QUtil;

/**
 * Pneumonic: Set composer Background Fader to Opaque After Animation End
 * <p/>
 * Resets the view's alpha to opaque once the animation ends.
 *
 */
public class SimBackgroundFadeOutAdjustAL extends AnimatorListenerAdapter {
    private static final String TAG = QUtil.makeTagName(SimBackgroundFadeOutAdjustAL.class);

    private final View mView;

    public SimBackgroundFadeOutAdjustAL(View view) {
        mView = view;
    }

    /**
     * Puts alpha back to fully opaque after the fade, so the view is not left at the animation's
     * final alpha.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        mView.setAlpha(1);
    }
}
