// Stand-in for ExoPlayer r2's ExoPlayerFactory (the r2 API is not served on Maven Central): makes the
// SimpleExoPlayer stand-in; it selects no tracks and loads nothing, so the selector and load control
// are only taken.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(
            Context context, DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
        return new SimpleExoPlayer(context);
    }
}
