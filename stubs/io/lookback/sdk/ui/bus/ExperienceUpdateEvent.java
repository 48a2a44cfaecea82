// Stand-in for the Lookback SDK's ExperienceUpdateEvent (io.lookback.sdk, not on Maven Central): posted on the UiBus when
// an experience's state changed.
package io.lookback.sdk.ui.bus;

public class ExperienceUpdateEvent {
}
