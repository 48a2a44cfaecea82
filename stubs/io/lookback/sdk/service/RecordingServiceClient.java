// Stand-in for the Lookback SDK's RecordingServiceClient (io.lookback.sdk, not on Maven Central). Plain: no
// recording service runs; the client starts the plain Recorder and answers whether one is running.
package io.lookback.sdk.service;

import android.content.Context;
import android.media.projection.MediaProjection;

import io.lookback.sdk.app.LookbackCore;
import io.lookback.sdk.record.Recorder;
import io.lookback.sdk.record.RecordingRequest;
import io.lookback.sdk.ui.bus.RecordingChangedEvent;

public class RecordingServiceClient {

    public static RecordingServiceClient bind(Context context) {
        return new RecordingServiceClient();
    }

    public void unbind(Context context) {
    }

    public boolean isRecording() {
        return LookbackCore.getInstance().getRecorder() != null;
    }

    public void startRecording(MediaProjection projection, RecordingRequest request) {
        LookbackCore core = LookbackCore.getInstance();
        core.setRecorder(new Recorder(projection, request));
        core.getBus().post(new RecordingChangedEvent());
    }
}
