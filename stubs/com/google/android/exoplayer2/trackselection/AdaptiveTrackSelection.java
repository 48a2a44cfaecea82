// Stand-in for ExoPlayer r2's AdaptiveTrackSelection (the r2 API is not served on Maven Central): the
// SimpleExoPlayer stand-in selects no tracks, so its factory only takes the bandwidth meter.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection {
    private AdaptiveTrackSelection() {
    }

    public static final class Factory {
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
