// Stand-in for ExoPlayer r2's ClippingMediaSource (the r2 API is not served on Maven Central): the
// part of a one-window source from startUs to endUs (Long.MIN_VALUE: to the source's end).
package com.google.android.exoplayer2.source;

import android.content.Context;

import java.io.IOException;

public final class ClippingMediaSource implements MediaSource {
    private final MediaSource mediaSource;
    private final long startUs;
    private final long endUs;

    public ClippingMediaSource(MediaSource mediaSource, long startUs, long endUs) {
        this.mediaSource = mediaSource;
        this.startUs = startUs;
        this.endUs = endUs;
    }

    @Override
    public long[] prepareWindows(Context context) throws IOException {
        long durationUs = mediaSource.prepareWindows(context)[0];
        long end = endUs == Long.MIN_VALUE ? durationUs : Math.min(endUs, durationUs);
        return new long[] {Math.max(0, end - startUs)};
    }
}
