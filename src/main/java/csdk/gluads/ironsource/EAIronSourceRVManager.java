/*
 * Runs the rewarded ad through the interstitial manager's load, show and capping flow, swapping in
 * a rewarded LevelPlay ad and a shared capping key when capping is global. onAdRewarded builds the
 * reward data in mReward, and the base class's close callback sends it as the showFinished data,
 * so the reward reaches the listener only when the ad is closed.
 */
package csdk.gluads.ironsource;

import android.app.Activity;

import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * The rewardedInterstitial component on LevelPlay's rewarded ad unit, placed and capped as the
 * interstitial (rules under frequency.rewardedInterstitial; with globalFrequencyCapping a show
 * anywhere counts for every location). A watched ad's showFinished carries the reward: the one
 * the rewards config gives the location (or "*") as "name<separator>amount", else LevelPlay's.
 */
public class EAIronSourceRVManager extends EAIronSourceInterstitialManager implements LevelPlayRewardedAdListener {
    private final String mPlacementRewardSeparator;
    private final Map<String, Object> mRewards;
    private final boolean mGlobalFrequencyCapping;
    private volatile Map<String, Object> mReward;

    public EAIronSourceRVManager(Callable<Activity> activityGetter, Map<String, String> placementMapping,
            Map<String, Object> frequencyCapping, String placementRewardSeparator, Map<String, Object> rewards,
            boolean sendImpressionData, boolean isLoadedIgnoreFrequencyCapping, boolean globalFrequencyCapping,
            String adUnitId) {
        // Only the rewardedInterstitial sub-map of the frequency config reaches the base class's
        // capping check.
        super("rewardedInterstitial", activityGetter, placementMapping,
                ConfigUtil.getMap(frequencyCapping, "rewardedInterstitial"), isLoadedIgnoreFrequencyCapping, adUnitId);
        mPlacementRewardSeparator = placementRewardSeparator;
        mRewards = rewards;
        mGlobalFrequencyCapping = globalFrequencyCapping;
    }

    @Override
    protected LevelPlayInterstitialAd createAd() {
        LevelPlayRewardedAd ad = new LevelPlayRewardedAd(mAdUnitId);
        ad.setListener(this);
        return ad;
    }

    @Override
    protected String cappingKey(String location) {
        // A single "*" key means a show at any location starts the interval for every location.
        return mGlobalFrequencyCapping ? "*" : location;
    }

    @Override
    public void show(String adType, String location, Map<String, Object> extra) {
        // Cleared first so a show closed without a reward finishes with null data rather than an
        // earlier show's reward; a refused show also leaves it null.
        mReward = null;
        super.show(adType, location, extra);
    }

    @Override
    public void onAdRewarded(LevelPlayReward reward, LevelPlayAdInfo info) {
        Map<String, Object> data = Common.createMap();
        Object configured = mRewards == null ? null : Common.or(mRewards.get(mShowLocation), mRewards.get("*"));
        if (configured != null) {
            // Example: separator ':' and config 'coins:50' give reward coins and amount 50;
            // 'coins' alone takes LevelPlay's amount. Pattern.quote makes the separator literal,
            // so '|' or '.' split as written.
            String[] parts = configured.toString().split(Pattern.quote(mPlacementRewardSeparator), 2);
            data.put("reward", parts[0]);
            data.put("amount", parts.length > 1 ? Integer.parseInt(parts[1].trim()) : reward.amount);
        } else {
            data.put("reward", reward.name);
            data.put("amount", reward.amount);
        }
        mReward = data;
    }

    @Override
    protected Map<String, Object> showFinishedData() {
        return mReward;
    }
}
