// Stand-in for the Lookback SDK's ServerEndpoint (io.lookback.sdk, not on Maven Central): where recordings go
// and with which tokens.
package io.lookback.sdk.ui.recording;

public interface ServerEndpoint {
    String getUrl();

    String getAuthToken();

    String getTeamToken();
}
