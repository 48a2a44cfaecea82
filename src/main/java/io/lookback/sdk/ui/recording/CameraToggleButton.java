/*
 * Toggle view whose checked state mirrors the shared recording settings' camera flag; it is
 * enabled only when the device reports a front camera, and clicks are handled by a listener given
 * this button.
 */
package io.lookback.sdk.ui.recording;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import io.lookback.sdk.app.LookbackCore;
import io.lookback.sdk.record.camera.CameraSupport;
import io.lookback.sdk.ui.RecordingSettings;

/**
 * Button used to activate/deactivate use of front camera during recording
 */
public class CameraToggleButton extends ToggleButton {

    final RecordingSettings settings;

    public CameraToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        settings = LookbackCore.getInstance().getRecordingSettings();
        setEnabled(CameraSupport.hasFrontCamera(context));

        setOnClickListener(new CameraToggleListener(this));
    }

    public void syncCheckedState() {
        // Reads the flag from settings instead of keeping its own copy, so the recording screen
        // calls this to resync after settings change.
        setChecked(settings.isCameraEnabled());
    }
}
