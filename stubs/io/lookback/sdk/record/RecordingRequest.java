// Stand-in for the Lookback SDK's RecordingRequest (io.lookback.sdk, not on Maven Central): what to record
// and where its upload goes.
package io.lookback.sdk.record;

import io.lookback.sdk.record.camera.FrontCamera;
import io.lookback.sdk.record.screen.ScreenParams;

public class RecordingRequest {
    private final ScreenParams screen;
    private final FrontCamera camera;
    private final boolean microphone;
    private final boolean preview;
    private final String teamToken;
    private final String url;
    private final String authToken;
    private final String testId;

    public RecordingRequest(ScreenParams screen, FrontCamera camera, boolean microphone, boolean preview,
                            String teamToken, String url, String authToken, String testId) {
        this.screen = screen;
        this.camera = camera;
        this.microphone = microphone;
        this.preview = preview;
        this.teamToken = teamToken;
        this.url = url;
        this.authToken = authToken;
        this.testId = testId;
    }
}
