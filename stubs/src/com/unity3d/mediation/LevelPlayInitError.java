// Stand-in for Unity LevelPlay (an ad service): an init failure.
package com.unity3d.mediation;

public class LevelPlayInitError {
    public final int errorCode;
    public final String errorMessage;

    public LevelPlayInitError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
