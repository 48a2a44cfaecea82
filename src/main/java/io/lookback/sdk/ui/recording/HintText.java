/*
 * Text view that shows one hint chosen from the shared recording settings' camera and microphone
 * flags. Its constructor registers a listener with those settings, and refreshText re-reads both
 * flags and swaps in the matching string.
 */
package io.lookback.sdk.ui.recording;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import io.lookback.sdk.R;
import io.lookback.sdk.app.LookbackCore;
import io.lookback.sdk.ui.RecordingSettings;

public class HintText extends TextView {

    private final RecordingSettings settings;

    public HintText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.settings = LookbackCore.getInstance().getRecordingSettings();
        settings.addListener(new HintTextListener(this));
    }

    // Picks the hint matching the current camera and microphone settings
    private int hintTextResource() {
        boolean camera = settings.isCameraEnabled();
        boolean mic = settings.isMicrophoneEnabled();
        // Two flags map to four strings; for example camera on and microphone off gives the
        // screen-and-face-without-voice hint.
        final int id;
        if (camera) {
            if (mic) {
                id = R.string.lookback_record_screen_face_and_voice;
            } else {
                id = R.string.lookback_record_screen_and_face_without_voice;
            }
        } else {
            if (mic) {
                id = R.string.lookback_record_screen_and_voice;
            } else {
                id = R.string.lookback_record_screen_only;
            }
        }
        return id;
    }

    public void refreshText() {
        // The int overload of setText treats the id as a string resource.
        setText(hintTextResource());
    }
}
