package csdk.gluads.ironsource;

import android.app.Activity;

import csdk.gluads.impl.DummyAdvertising;

import java.util.Map;
import java.util.concurrent.Callable;

public class EAIronSourceRVManager extends DummyAdvertising {
    public EAIronSourceRVManager(Callable<Activity> activityGetter, Map<String, String> placementMapping,
            Map<String, Object> frequencyCapping, String placementRewardSeparator, Map<String, Object> rewards,
            boolean sendImpressionData, boolean isLoadedIgnoreFrequencyCapping, boolean globalFrequencyCapping,
            String adUnitId) {
    }
}
