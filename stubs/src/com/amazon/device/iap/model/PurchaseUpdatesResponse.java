// Stand-in for the Amazon Appstore SDK 3.x (in-app purchasing), a billing service: called members only.
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus mStatus;
    private final List<Receipt> mReceipts;
    private final boolean mHasMore;

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus status, List<Receipt> receipts, boolean hasMore) {
        mStatus = status;
        mReceipts = receipts;
        mHasMore = hasMore;
    }

    public RequestStatus getRequestStatus() { return mStatus; }
    public List<Receipt> getReceipts() { return mReceipts; }
    public boolean hasMore() { return mHasMore; }
}
