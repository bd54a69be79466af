package csdk.gluiap;

/** The answer to a product query; native code reads its fields. error is null on success. */
public class QueryEvent {
    public final InAppPurchaseProduct[] products;
    public final String error;

    public QueryEvent(InAppPurchaseProduct[] products, String error) {
        this.products = products;
        this.error = error;
    }
}
