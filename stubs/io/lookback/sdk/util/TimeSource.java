// Stand-in for the Lookback SDK's TimeSource (io.lookback.sdk, not on Maven Central): the system clock.
package io.lookback.sdk.util;

public class TimeSource {
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
