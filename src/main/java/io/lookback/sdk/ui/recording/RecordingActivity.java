/*
 * Screen from which a screen recording is started. onCreate wires the buttons and reads the
 * settings, the endpoint and a team token. onStart binds a service client and onStop unbinds it,
 * while onResume and onPause register on the event bus so that recording and user change events
 * refresh the record button, camera toggle and hint. When the screen-capture result arrives, it
 * checks the token, may open the front camera, builds a request from the settings, hands it and
 * the projection to the service, and then closes itself.
 */
package io.lookback.sdk.ui.recording;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;

import io.lookback.sdk.R;
import io.lookback.sdk.app.LookbackCore;
import io.lookback.sdk.record.RecordingRequest;
import io.lookback.sdk.record.camera.CameraSupport;
import io.lookback.sdk.record.camera.FrontCamera;
import io.lookback.sdk.record.screen.ScreenParams;
import io.lookback.sdk.service.RecordingServiceClient;
import io.lookback.sdk.ui.Dialogs;
import io.lookback.sdk.ui.RecordingSettings;
import io.lookback.sdk.ui.bus.RecordingChangedEvent;
import io.lookback.sdk.ui.bus.UserChangedEvent;

public class RecordingActivity extends Activity {

  /**
   * Intent extra key for the team token; when it is absent, onCreate falls back to the endpoint's
   * team token.
   */
  public static final String TOKEN_PARAM = "token";

  private ImageButton recordButton;

  private CameraToggleButton cameraButton;

  private RecordingSettings storedSettings;

  private HintText hintText;

  private LinearLayout tip;

  /**
   * Wraps this activity's private preferences and is created in onCreate, so it is null before
   * then.
   */
  RecordingPreferences preferences;

  /**
   * Bound in onStart and unbound in onStop; updateUi reads isRecording from it, which works
   * because Android runs onStart before onResume.
   */
  RecordingServiceClient serviceApi;
  ServerEndpoint endpoint;

  /**
   * Team token sent with the recording request; null means no team was chosen and empty means the
   * team has no token, and both cases block recording.
   */
  private String token;

  private View.OnClickListener createUserTeamButtonListener() {
    return new UserTeamClickListener(this);
  }

  private View.OnClickListener createRecordButtonListener() {
    return new RecordClickListener(this);
  }

  private View.OnClickListener createMoreButtonListener() {
    return new MoreClickListener(this);
  }

  private View.OnClickListener createLogOutListener() {
    return new LogOutClickListener(this);
  }

  /**
   * Medium applies downscaled once, low applies it twice, and any resolution string matching
   * neither keeps the full-screen params.
   */
  private ScreenParams getScreenParams() {
    ScreenParams params = ScreenParams.forScreen(this);
    String resolution = storedSettings.getResolution();
    // downscale once or twice depending on the chosen resolution setting
    if (resolution.equals(storedSettings.getMediumResolution())) {
      params = params.downscaled();
    } else
    if (resolution.equals(storedSettings.getLowResolution())) {
      params = params.downscaled().downscaled();
    }
    return params;
  }

  final MediaProjectionManager projectionManager() {
    return (MediaProjectionManager)getSystemService(Context.MEDIA_PROJECTION_SERVICE);
  }

  final void setRecordButtonState(boolean state) {
    // True means a recording is running, so the button offers stop; false shows the record icon.
    final int drawable = state ?
        R.drawable.lookback_stop :
        R.drawable.lookback_record;

    recordButton.setImageResource(drawable);
  }

  private void showWeAreRecordingTip() {
    // The flag is cleared right after the tip activity is launched, so later recordings skip it.
    if (preferences.shouldShowRecordingTip()) {
      startActivity(new Intent(this, WeAreRecordingActivity.class));
      preferences.setShowRecordingTip(false);
    }
  }

  final void updateTipVisibility() {
    tip.setVisibility(preferences.isTipVisible() ? View.VISIBLE : View.GONE);
  }

  /**
   * Called from onResume and from both bus handlers, it redraws every piece of state this screen
   * shows from the settings and the service.
   */
  private void updateUi() {
    cameraButton.syncCheckedState();
    setRecordButtonState(serviceApi.isRecording());
    hintText.refreshText();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    MediaProjectionManager manager = projectionManager();
    // Android returns null here when the capture prompt was not accepted, and in that case nothing
    // happens and the screen stays open.
    MediaProjection projection = manager.getMediaProjection(resultCode, intent);

    if (projection != null) {
      // A toggle that is checked but disabled, as on a device without a front camera, records no
      // camera.
      boolean capture = cameraButton.isChecked() && cameraButton.isEnabled();
      if (token == null) {
        Dialogs.showMessage(this, getString(R.string.lookback_you_need_to_choose_team_first));
        // Each failing branch stops the projection so the granted capture session is not left
        // running with nothing using it.
        projection.stop();
      } else
      // the chosen team has no token
      if (token.isEmpty()) {
        Dialogs.showMessage(this, getString(R.string.lookback_chosen_team_is_missing_team_token));
        projection.stop();
      } else {
        boolean microphone = storedSettings.isMicrophoneEnabled();
        ScreenParams screen = getScreenParams();

        FrontCamera camera;
        try {
          // When capture is false, no camera is opened and the request carries null for it.
          camera = capture ? CameraSupport.openFrontCamera(this) : null;
        } catch (CameraAccessException ex) {
          Dialogs.showMessage(this, "Cannot open front facing camera: " + ex.getMessage());
          projection.stop();
          return;
        }

        final boolean previewEnabled = true;

        // The server URL and auth token come from the shared endpoint read in onCreate.
        RecordingRequest request = new RecordingRequest(
            screen,
            camera,
            microphone,
            previewEnabled,
            token,
            endpoint.getUrl(), endpoint.getAuthToken(), null);

        serviceApi.startRecording(projection, request);
        showWeAreRecordingTip();

        // Closing after the hand-off leaves the recording to the service, while the tip activity
        // started just before stays on screen.
        finish();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.lookback_activity_recording);

    storedSettings = LookbackCore.getInstance().getRecordingSettings();
    endpoint = LookbackCore.getInstance().getEndpoint();

    recordButton = (ImageButton)findViewById(R.id.lookback_recordButton);
    recordButton.setOnClickListener(createRecordButtonListener());

    cameraButton = (CameraToggleButton) findViewById(R.id.lookback_cameraButton);

    ImageButton more = (ImageButton)findViewById(R.id.lookback_moreButton);
    more.setOnClickListener(createMoreButtonListener());

    hintText = (HintText) findViewById(R.id.lookback_hintText);

    this.tip = (LinearLayout)findViewById(R.id.lookback_tip);

    // Must come before updateTipVisibility, which reads these preferences.
    preferences = new RecordingPreferences(getPreferences(MODE_PRIVATE));

    updateTipVisibility();

    // A token passed in the intent wins, and the endpoint's token is only a fallback; either may
    // still be null or empty, which onActivityResult rejects.
    token = getIntent().getStringExtra(TOKEN_PARAM);
    if (token == null) {
      token = endpoint.getTeamToken();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Paired with register in onResume so that bus events are not delivered while the screen is
    // paused.
    LookbackCore.unregister(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    LookbackCore.register(this);

    // The refresh on resume picks up changes made while the screen was not registered.
    updateUi();
  }

  @Override
  public void onStart() {
    super.onStart();

    serviceApi = RecordingServiceClient.bind(this);
  }

  @Override
  public void onStop() {
    super.onStop();

    serviceApi.unbind(this);
  }

  @Subscribe
  public void updateRecordButton(RecordingChangedEvent action) {
    updateUi();
  }

  @Subscribe
  public void updateUserData(UserChangedEvent action) {
    updateUi();
  }
}
