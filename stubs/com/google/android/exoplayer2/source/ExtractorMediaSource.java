// Stand-in for ExoPlayer r2's ExtractorMediaSource (the r2 API is not served on Maven Central): one
// window, a media file or content URI, whose duration is read from the media's metadata with the
// platform's MediaMetadataRetriever when the player prepares it. Nothing else is extracted, so the data
// source and extractors factories, the handler and the listener are only taken.
package com.google.android.exoplayer2.source;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {
    public interface EventListener {
    }

    private final Uri uri;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            ExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
    }

    @Override
    public long[] prepareWindows(Context context) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationMs == null) {
                throw new IOException("no duration in " + uri);
            }
            return new long[] {Long.parseLong(durationMs) * 1000};
        } catch (RuntimeException e) {
            throw new IOException("can't read " + uri, e);
        } finally {
            retriever.release();
        }
    }
}
