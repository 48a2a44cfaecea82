// Stand-in for Play Age Signals' AgeSignalsException (com.google.android.play:age-signals).
package com.google.android.play.agesignals;

public class AgeSignalsException extends Exception {
    private final int errorCode;

    public AgeSignalsException(int errorCode) {
        super("Age signals error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
