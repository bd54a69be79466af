// Stand-in for Unity LevelPlay (an ad service): the reward a rewarded ad grants.
package com.unity3d.mediation.rewarded;

public class LevelPlayReward {
    public final String name;
    public final int amount;

    public LevelPlayReward(String name, int amount) {
        this.name = name;
        this.amount = amount;
    }
}
