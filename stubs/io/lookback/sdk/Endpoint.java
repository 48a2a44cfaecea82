// Stand-in for the Lookback SDK's Endpoint (io.lookback.sdk, not on Maven Central): the team token given to
// Lookback.init and the user id of the test, at Lookback's own host. No Lookback user signs in here, so there
// is no auth token.
package io.lookback.sdk;

import io.lookback.sdk.ui.recording.ServerEndpoint;

public class Endpoint implements ServerEndpoint {
    private final String teamToken;
    private String userId;

    public Endpoint(String teamToken) {
        this.teamToken = teamToken;
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getUrl() {
        return "https://lookback.io";
    }

    @Override
    public String getAuthToken() {
        return null;
    }

    @Override
    public String getTeamToken() {
        return teamToken;
    }
}
