// Stand-in for ExoPlayer r2's AspectRatioFrameLayout (the r2 API is not served on Maven Central): the
// resize modes SimpleExoPlayerView takes.
package com.google.android.exoplayer2.ui;

public final class AspectRatioFrameLayout {
    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FIXED_WIDTH = 1;

    private AspectRatioFrameLayout() {
    }
}
