// Stand-in for ExoPlayer r2's DefaultLoadControl (the r2 API is not served on Maven Central): the
// SimpleExoPlayer stand-in buffers nothing, so there is nothing to control.
package com.google.android.exoplayer2;

public final class DefaultLoadControl {
}
