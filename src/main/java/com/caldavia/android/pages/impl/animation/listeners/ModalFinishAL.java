/*
 * Animator listener that keeps an AnimationPackage and, when the animation it is attached to ends,
 * calls getShownPagelet on that package.
 */
package com.caldavia.android.pages.impl.animation.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.caldavia.android.pages.impl.animation.utils.AnimationPackage;

public class ModalFinishAL extends AnimatorListenerAdapter {
    private AnimationPackage mAnimationPackage;

    public ModalFinishAL(AnimationPackage ap) {
        mAnimationPackage = ap;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        mAnimationPackage.getShownPagelet();
    }
}
