// Stand-in for the Lookback SDK's LookbackCore (io.lookback.sdk, not on Maven Central): the SDK's state for
// the process (settings, consent, endpoint, the running recorder) and its event bus.
package io.lookback.sdk.app;

import android.app.Application;

import io.lookback.sdk.record.Recorder;
import io.lookback.sdk.ui.RecordingSettings;
import io.lookback.sdk.ui.bus.UiBus;
import io.lookback.sdk.ui.recording.ServerEndpoint;

public class LookbackCore {
    private static LookbackCore instance;

    private final RecordingSettings recordingSettings;
    private final Consent consent;
    private final UiBus bus = new UiBus();
    private ServerEndpoint endpoint;
    private Recorder recorder;

    private LookbackCore(Application application) {
        recordingSettings = new RecordingSettings(application);
        consent = new Consent(application);
    }

    public static synchronized void init(Application application) {
        if (instance == null) {
            instance = new LookbackCore(application);
        }
    }

    public static synchronized LookbackCore getInstance() {
        return instance;
    }

    public static void register(Object subscriber) {
        getInstance().bus.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        getInstance().bus.unregister(subscriber);
    }

    public UiBus getBus() {
        return bus;
    }

    public RecordingSettings getRecordingSettings() {
        return recordingSettings;
    }

    public Consent getConsent() {
        return consent;
    }

    public synchronized ServerEndpoint getEndpoint() {
        return endpoint;
    }

    public synchronized void setEndpoint(ServerEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public synchronized Recorder getRecorder() {
        return recorder;
    }

    public synchronized void setRecorder(Recorder recorder) {
        this.recorder = recorder;
    }
}
