// Stand-in for Unity LevelPlay's rewarded ad unit (an ad service): as the interstitial, and the user who watches it to the end earns the ad unit's reward, 1 "reward".
package com.unity3d.mediation.rewarded;

import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;

public class LevelPlayRewardedAd extends LevelPlayInterstitialAd {
    private LevelPlayRewardedAdListener listener;

    public LevelPlayRewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public void setListener(LevelPlayRewardedAdListener adListener) {
        super.setListener(adListener);
        listener = adListener;
    }

    @Override
    protected void watched() {
        listener.onAdRewarded(new LevelPlayReward("reward", 1), info);
    }
}
