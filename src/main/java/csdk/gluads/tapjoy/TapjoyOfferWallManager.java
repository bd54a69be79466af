package csdk.gluads.tapjoy;

import android.app.Activity;

import csdk.gluads.LoadingScreen;
import csdk.gluads.impl.DummyAdvertising;

import java.util.Map;
import java.util.concurrent.Callable;

public class TapjoyOfferWallManager extends DummyAdvertising {
    public TapjoyOfferWallManager(Callable<Activity> activityGetter, Map<String, String> placementMapping,
            String defaultPlacement, LoadingScreen loadingScreen) {
    }
}
