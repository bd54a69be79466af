// Stand-in for the Amazon Appstore SDK 3.x (DRM licence check), a licence service: called members only.
package com.amazon.device.drm.model;

public final class LicenseResponse {
    public enum RequestStatus { LICENSED, NOT_LICENSED, ERROR_VERIFICATION, ERROR_INVALID_LICENSING_KEYS, EXPIRED, UNKNOWN_ERROR }

    private final RequestStatus mStatus;

    public LicenseResponse(RequestStatus status) {
        mStatus = status;
    }

    public RequestStatus getRequestStatus() { return mStatus; }
}
