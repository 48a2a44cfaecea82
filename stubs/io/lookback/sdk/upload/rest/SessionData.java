// Stand-in for the Lookback SDK's SessionData (io.lookback.sdk, not on Maven Central): the upload session
// kept in an experience's state. Nothing here uploads, so it holds none.
package io.lookback.sdk.upload.rest;

public class SessionData {
    public SessionData() {
    }

    public SessionData(SessionData other) {
    }
}
