// Stand-in for ExoPlayer r2's DefaultTrackSelector (the r2 API is not served on Maven Central): the
// SimpleExoPlayer stand-in selects no tracks, so this only takes the selection factory.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }
}
