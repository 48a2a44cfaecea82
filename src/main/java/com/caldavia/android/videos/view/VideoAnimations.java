/*
 * Animates a spacer view's width between two pixel values over EXPAND_DURATION by rewriting its
 * layout params on every frame; with reverse set, the same animator plays backwards from to back
 * to from.
 */
package com.caldavia.android.videos.view;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public class VideoAnimations {

    private static final int RECORD_FADE_DURATION = 200;
    private static final int TRIM_PREVIEW_DURATION = 200;
    public static final int TRIM_CONTENT_DURATION = 300;
    public static final int EXPAND_DURATION = 300;
    public static final int HIDE_DURATION = 300;

    /**
     * The spacer must already have layout params; setting them on each update asks for a new
     * layout every frame.
     */
    public static void animateSpacerExpand(final View spacer, int from, int to, boolean reverse) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ViewGroup.LayoutParams lp = spacer.getLayoutParams();
                lp.width = (int) valueAnimator.getAnimatedValue();
                spacer.setLayoutParams(lp);
            }
        });
        animator.setDuration(EXPAND_DURATION);
        if (!reverse) {
            animator.start();
        } else {
            animator.reverse();
        }
    }
}
