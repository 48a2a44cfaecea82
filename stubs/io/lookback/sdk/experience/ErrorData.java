// Stand-in for the Lookback SDK's ErrorData (io.lookback.sdk, not on Maven Central): an experience's last
// processing error. A recoverable one is retried a minute after it happened, by the time source's clock.
package io.lookback.sdk.experience;

import io.lookback.sdk.util.TimeSource;

public class ErrorData {
    private static final long RETRY_DELAY_MS = 60_000;

    private String message;
    private boolean fatal;
    private long nextRetryTime;
    private transient TimeSource timeSource = new TimeSource();

    public void setTime(TimeSource timeSource) {
        this.timeSource = timeSource;
    }

    public String getMessage() {
        return message;
    }

    public boolean hasFatalError() {
        return message != null && fatal;
    }

    public boolean hasRecoverableError() {
        return message != null && !fatal;
    }

    public long getNextRetryTime() {
        return nextRetryTime;
    }

    /** Seconds until the next retry, 0 once it is due. */
    public long tillNextRetry() {
        return Math.max(0, nextRetryTime - timeSource.currentTimeMillis()) / 1000;
    }

    public void resetRetryTime() {
        nextRetryTime = 0;
    }

    public void setError(String message, boolean fatal) {
        this.message = message;
        this.fatal = fatal;
        nextRetryTime = fatal ? 0 : timeSource.currentTimeMillis() + RETRY_DELAY_MS;
    }

    public void clearError() {
        message = null;
        fatal = false;
        nextRetryTime = 0;
    }
}
