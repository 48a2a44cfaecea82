// Stand-in for the Lookback SDK's PreviewState (io.lookback.sdk, not on Maven Central): what the user chose
// for a recording after previewing it.
package io.lookback.sdk.experience;

public enum PreviewState {
    DRAFT,
    ACCEPTED,
    DISCARDED
}
