// Stand-in for the Lookback SDK's FrontCamera (io.lookback.sdk, not on Maven Central): the device's front
// facing camera, by its camera2 id.
package io.lookback.sdk.record.camera;

public class FrontCamera {
    private final String cameraId;

    FrontCamera(String cameraId) {
        this.cameraId = cameraId;
    }
}
