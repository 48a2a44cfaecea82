package com.caldavia.android.util;

import android.view.animation.Interpolator;

/**
 * Plays an animation backwards: the wrapped interpolator's curve from its end to its start, so an
 * open animation closes along the path it opened on.
 */
public class ReverseInterpolator implements Interpolator {
    private final Interpolator interpolator;

    public ReverseInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    public float getInterpolation(float input) {
        return interpolator.getInterpolation(1 - input);
    }
}
