// Stand-in for Unity LevelPlay (an ad service): what an ad event is about.
package com.unity3d.mediation;

public class LevelPlayAdInfo {
    public final String adUnitId;

    public LevelPlayAdInfo(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
