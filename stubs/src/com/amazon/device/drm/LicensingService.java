// Stand-in for the Amazon Appstore SDK 3.x (DRM licence check), a licence service: called members only.
package com.amazon.device.drm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.drm.model.LicenseResponse;

/** The licence service refuses every app: the answer, later on the main thread, is NOT_LICENSED. */
public final class LicensingService {
    private LicensingService() {}

    public static void verifyLicense(Context context, final LicensingListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onLicenseCommandResponse(new LicenseResponse(LicenseResponse.RequestStatus.NOT_LICENSED)));
    }

    public static String getAppstoreSDKMode() {
        return AppstoreSDKModes.PRODUCTION.toString();
    }
}
