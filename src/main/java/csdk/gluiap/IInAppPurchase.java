package csdk.gluiap;

/**
 * The in-app purchase service native code drives. Answers come back through the listener:
 * queryProducts by onQueryEvent, purchase, consumePurchase and restorePurchases by onPurchaseEvent
 * (one per restored item).
 */
public interface IInAppPurchase {
    void setInAppPurchaseListener(IInAppPurchaseListener listener);

    void queryProducts(String[] productIds);

    void purchase(String productId);

    void consumePurchase(String productId, String transactionId);

    void restorePurchases();

    void destroy();
}
