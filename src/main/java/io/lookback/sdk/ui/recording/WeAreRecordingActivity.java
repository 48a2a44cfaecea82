/*
 * Notice screen launched by the recording screen when a recording starts and the tip flag is still
 * set; its one button gets a click listener built around this activity.
 */
package io.lookback.sdk.ui.recording;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import io.lookback.sdk.R;

public class WeAreRecordingActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.lookback_activity_we_are_recording);

    final PerfectClickListener listener = new PerfectClickListener(this);

    Button perfect = (Button) findViewById(R.id.lookback_perfect_button);
    perfect.setOnClickListener(listener);
  }
}
