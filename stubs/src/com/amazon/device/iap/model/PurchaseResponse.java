// Stand-in for the Amazon Appstore SDK 3.x (in-app purchasing), a billing service: called members only.
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    private final RequestId mRequestId;
    private final RequestStatus mStatus;
    private final Receipt mReceipt;

    public PurchaseResponse(RequestId requestId, RequestStatus status, Receipt receipt) {
        mRequestId = requestId;
        mStatus = status;
        mReceipt = receipt;
    }

    public RequestId getRequestId() { return mRequestId; }
    public RequestStatus getRequestStatus() { return mStatus; }
    public Receipt getReceipt() { return mReceipt; }
}
