package csdk.gluiap.impl;

import csdk.gluiap.IInAppPurchase;
import csdk.gluiap.IInAppPurchaseListener;

/** The service of a disabled SDK: every call does nothing and no event is sent. */
public class DummyInAppPurchase implements IInAppPurchase {
    @Override
    public void setInAppPurchaseListener(IInAppPurchaseListener listener) {
    }

    @Override
    public void queryProducts(String[] productIds) {
    }

    @Override
    public void purchase(String productId) {
    }

    @Override
    public void consumePurchase(String productId, String transactionId) {
    }

    @Override
    public void restorePurchases() {
    }

    @Override
    public void destroy() {
    }
}
