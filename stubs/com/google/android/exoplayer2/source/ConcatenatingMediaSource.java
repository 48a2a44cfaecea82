// Stand-in for ExoPlayer r2's ConcatenatingMediaSource (the r2 API is not served on Maven Central):
// the windows of its sources, one after another.
package com.google.android.exoplayer2.source;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;

public final class ConcatenatingMediaSource implements MediaSource {
    private final MediaSource[] mediaSources;

    public ConcatenatingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources;
    }

    @Override
    public long[] prepareWindows(Context context) throws IOException {
        long[] windows = new long[0];
        for (MediaSource source : mediaSources) {
            long[] sourceWindows = source.prepareWindows(context);
            int start = windows.length;
            windows = Arrays.copyOf(windows, start + sourceWindows.length);
            System.arraycopy(sourceWindows, 0, windows, start, sourceWindows.length);
        }
        return windows;
    }
}
