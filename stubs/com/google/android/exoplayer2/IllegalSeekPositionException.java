// Stand-in for ExoPlayer r2's IllegalSeekPositionException (the r2 API is not served on Maven
// Central): thrown by a seek to a window the prepared timeline doesn't have.
package com.google.android.exoplayer2;

public final class IllegalSeekPositionException extends IllegalStateException {
    IllegalSeekPositionException(int windowIndex, int windowCount) {
        super("window " + windowIndex + " of " + windowCount);
    }
}
