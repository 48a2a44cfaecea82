// Stand-in for the Lookback SDK's UserChangedEvent (io.lookback.sdk, not on Maven Central): posted on the UiBus when
// the user or team changed.
package io.lookback.sdk.ui.bus;

public class UserChangedEvent {
}
