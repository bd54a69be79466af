// Stand-in for the Amazon Appstore SDK 3.x (DRM licence check), a licence service: called members only.
package com.amazon.device.drm;

import com.amazon.device.drm.model.LicenseResponse;

public interface LicensingListener {
    void onLicenseCommandResponse(LicenseResponse licenseResponse);
}
