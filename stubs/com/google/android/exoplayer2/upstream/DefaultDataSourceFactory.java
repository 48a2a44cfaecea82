// Stand-in for ExoPlayer r2's DefaultDataSourceFactory (the r2 API is not served on Maven Central):
// see DataSource.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter listener) {
    }
}
