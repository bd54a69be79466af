package csdk.glumarketing.impl;

import csdk.glumarketing.eventbus.IMarketingInternalCallback;

/**
 * A handler that MarketingHandler.init hands the bus-side callback to.
 */
public interface IMarketingInternal {
    void init(IMarketingInternalCallback callback);
}
