package csdk.gluads.util;

import android.content.Context;
import android.os.Build;

import csdk.gluads.PrivacyStatus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.glumarketing.util.IAction1;

public class AdvertisingUtil {
    /** The ad networks need Android 5.0 (API 21) or later. */
    public static boolean isAPIEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Records the network's privacy stage and the action that applies privacy to it in impl, which
     * runs the action now if the privacy status is known and again on each privacy update.
     */
    public static void updatePrivacyInfoAndBroadcast(Context context, String sdk, String stage,
            IAction1<PrivacyStatus> action, AdvertisingImpl impl) {
        impl.updatePrivacyStage(sdk, stage);
        impl.updatePrivacyAction(sdk, action);
    }
}
