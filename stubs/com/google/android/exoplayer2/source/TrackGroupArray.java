// Stand-in for ExoPlayer r2's TrackGroupArray (the r2 API is not served on Maven Central): the type of
// onTracksChanged's argument; the SimpleExoPlayer stand-in selects no tracks and never reports any.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
    private TrackGroupArray() {
    }
}
