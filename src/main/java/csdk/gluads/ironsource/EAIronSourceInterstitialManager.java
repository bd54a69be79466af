package csdk.gluads.ironsource;

import android.app.Activity;

import csdk.gluads.impl.DummyAdvertising;

import java.util.Map;
import java.util.concurrent.Callable;

public class EAIronSourceInterstitialManager extends DummyAdvertising {
    public EAIronSourceInterstitialManager(Callable<Activity> activityGetter, Map<String, String> placementMapping,
            Map<String, Object> frequencyCapping, boolean sendImpressionData, boolean isLoadedIgnoreFrequencyCapping,
            String adUnitId) {
    }
}
