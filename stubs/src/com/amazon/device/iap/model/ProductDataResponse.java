// Stand-in for the Amazon Appstore SDK 3.x (in-app purchasing), a billing service: called members only.
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

/**
 * Stores the status, unavailable SKUs and products as given; the requestId argument is dropped,
 * unlike the SDK's response, which has getRequestId.
 */
public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus mStatus;
    private final Set<String> mUnavailableSkus;
    private final Map<String, Product> mProductData;

    public ProductDataResponse(RequestId requestId, RequestStatus status, Set<String> unavailableSkus,
                               Map<String, Product> productData) {
        mStatus = status;
        mUnavailableSkus = unavailableSkus;
        mProductData = productData;
    }

    public RequestStatus getRequestStatus() { return mStatus; }
    public Set<String> getUnavailableSkus() { return mUnavailableSkus; }
    public Map<String, Product> getProductData() { return mProductData; }
}
