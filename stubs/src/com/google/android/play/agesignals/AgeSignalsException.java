// Stand-in for Google Play Age Signals' failure: the called member.
package com.google.android.play.agesignals;

public class AgeSignalsException extends Exception {
    private final int mErrorCode;

    public AgeSignalsException(int errorCode) {
        super("Age signals error " + errorCode);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
