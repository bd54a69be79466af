package csdk.gluads.util;

import android.content.Context;

public class DeviceUtil {
    /** A tablet is a device whose smallest screen side is at least 600dp. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
