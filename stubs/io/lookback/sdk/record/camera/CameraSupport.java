// Stand-in for the Lookback SDK's CameraSupport (io.lookback.sdk, not on Maven Central): finds the front facing
// camera through the camera2 CameraManager.
package io.lookback.sdk.record.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class CameraSupport {

    private static String frontCameraId(Context context) throws CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return null;
        }
        for (String id : manager.getCameraIdList()) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                return id;
            }
        }
        return null;
    }

    public static boolean hasFrontCamera(Context context) {
        try {
            return frontCameraId(context) != null;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    public static FrontCamera openFrontCamera(Context context) throws CameraAccessException {
        String id = frontCameraId(context);
        if (id == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "no front facing camera");
        }
        return new FrontCamera(id);
    }
}
