package csdk.gluiap;

import java.util.Map;

/** One purchase outcome; native code reads its fields. */
public class PurchaseEvent {
    public static final String PURCHASED = "purchased";
    public static final String RESTORED = "restored";
    public static final String CONSUMED = "consumed";
    public static final String FAILED = "failed";

    public final String productId;
    public final String transactionState;
    public final String transactionId;
    /** The store's receipt data, Base64. */
    public final String receipt;
    public final String validationRequestBody;
    public final Throwable error;
    public final Map<String, Object> extra;

    public PurchaseEvent(String productId, String transactionState, String transactionId, String receipt,
                         String validationRequestBody, Throwable error, Map<String, Object> extra) {
        this.productId = productId;
        this.transactionState = transactionState;
        this.transactionId = transactionId;
        this.receipt = receipt;
        this.validationRequestBody = validationRequestBody;
        this.error = error;
        this.extra = extra;
    }
}
