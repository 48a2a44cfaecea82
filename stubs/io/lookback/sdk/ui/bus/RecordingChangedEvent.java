// Stand-in for the Lookback SDK's RecordingChangedEvent (io.lookback.sdk, not on Maven Central): posted on the UiBus when
// a recording started or stopped.
package io.lookback.sdk.ui.bus;

public class RecordingChangedEvent {
}
