// Stand-in for Unity LevelPlay (an ad service): a load or display failure.
package com.unity3d.mediation;

public class LevelPlayAdError {
    public final String errorMessage;

    public LevelPlayAdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
