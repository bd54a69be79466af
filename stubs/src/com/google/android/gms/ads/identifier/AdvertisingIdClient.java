// Stand-in for Google Play services' advertising id client (play-services-ads-identifier, which needs Play services on the device): the members the plugins call.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    /** The device's advertising id, made on first request as Play services does. */
    private static String deviceId;

    public static Info getAdvertisingIdInfo(Context context) throws IOException, IllegalStateException,
            GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new GooglePlayServicesNotAvailableException(1);
        }
        synchronized (AdvertisingIdClient.class) {
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
            }
            return new Info(deviceId);
        }
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /** Ad tracking is not limited on this device. */
        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }
}
