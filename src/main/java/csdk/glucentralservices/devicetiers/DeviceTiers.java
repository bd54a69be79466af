package csdk.glucentralservices.devicetiers;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Tiers 0 (low), 1 (mid) and 2 (high) from the device's memory and cores. No per-model table
 * ships, so every tier is a fallback.
 */
public class DeviceTiers {
    private static final long GIB = 1024L * 1024L * 1024L;

    public static DeviceTier getDeviceTier(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        int cores = DeviceUtil.getCpuCount();
        int tier = 0;
        if (memoryInfo.totalMem >= 4 * GIB && cores >= 8) {
            tier = 2;
        } else if (memoryInfo.totalMem >= 2 * GIB && cores >= 4) {
            tier = 1;
        }
        return new DeviceTier(tier, true);
    }
}
