// Stand-in for the Branch SDK's BranchError (io.branch.sdk.android:library).
package io.branch.referral;

public class BranchError {
    private final String message;
    private final int errorCode;

    public BranchError(String message, int errorCode) {
        // The message is stored as given here, while Branch appends a description of the code to
        // it.
        this.message = message;
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
