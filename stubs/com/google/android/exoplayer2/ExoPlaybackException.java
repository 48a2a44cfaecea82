// Stand-in for ExoPlayer r2's ExoPlaybackException (the r2 API is not served on Maven Central): the
// error a player reports to its listeners, here a source whose media can't be read.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
