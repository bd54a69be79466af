// Stand-in for the Amazon Appstore SDK 3.x (in-app purchasing), a billing service: called members only.
package com.amazon.device.iap.model;

public final class UserDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus mStatus;
    private final UserData mUserData;

    public UserDataResponse(RequestId requestId, RequestStatus status, UserData userData) {
        mStatus = status;
        mUserData = userData;
    }

    public RequestStatus getRequestStatus() { return mStatus; }
    public UserData getUserData() { return mUserData; }
}
