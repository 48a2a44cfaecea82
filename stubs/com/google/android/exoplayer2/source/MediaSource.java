// Stand-in for ExoPlayer r2's MediaSource (the r2 API is not served on Maven Central): a source of
// media that the SimpleExoPlayer stand-in prepares into its windows, each given by its duration.
package com.google.android.exoplayer2.source;

import android.content.Context;

import java.io.IOException;

public interface MediaSource {
    /** The duration of each of the source's windows in µs, read from the media with the player's context. */
    long[] prepareWindows(Context context) throws IOException;
}
