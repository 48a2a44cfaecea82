// Stand-in for the Lookback SDK's Recorder (io.lookback.sdk, not on Maven Central). Plain: it holds the
// granted screen projection and the request but encodes nothing; stopping releases the projection and ends
// the recording.
package io.lookback.sdk.record;

import android.content.Context;
import android.media.projection.MediaProjection;

import io.lookback.sdk.app.LookbackCore;
import io.lookback.sdk.ui.bus.RecordingChangedEvent;

public class Recorder {
    private final MediaProjection projection;

    public Recorder(MediaProjection projection, RecordingRequest request) {
        this.projection = projection;
    }

    public void stop(Context context) {
        projection.stop();
        LookbackCore core = LookbackCore.getInstance();
        core.setRecorder(null);
        core.getBus().post(new RecordingChangedEvent());
    }
}
