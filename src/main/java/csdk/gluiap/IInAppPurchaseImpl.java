package csdk.gluiap;

import android.app.Activity;

import csdk.gluiap.eventbus.GluIAPEventHandler;

import org.json.JSONObject;

import java.util.List;

/** A store back end (Google Play, Amazon). Results go to the Listener. */
public interface IInAppPurchaseImpl {
    interface Listener {
        void onConnected();

        /** products is null when error is set. */
        void onQueryProducts(List<InAppPurchaseProduct> products, Exception error);

        /** item is null when error is set. */
        void onRequestPurchase(String productId, PurchasedItem item, Exception error);

        void onRestorePurchases(PurchasedItems items, Exception error);
    }

    class PurchasedItem {
        /** The store's receipt as text. */
        public String data;
        public JSONObject jsonData;
        public String productId;
        public String transactionId;
        public String userId;
    }

    class PurchasedItems {
        public List<PurchasedItem> items;
        public Exception error;
    }

    void setEventHandler(GluIAPEventHandler handler);

    void init(Activity activity, Listener listener);

    void destroy();

    void onGameSetListener();

    void setUserID(String userId);

    void connect();

    void queryProducts(List<String> productIds);

    void requestPurchase(InAppPurchaseProduct product, boolean consumable);

    void consumePurchase(String productId, String transactionId, Runnable onConsumed);

    void restorePurchases();

    InAppPurchaseProduct getProduct(String productId);

    boolean verifyPurchase(String token, String data, String signature);

    boolean isConsumable(String productId);

    boolean hasBeenConsumed(String productId);
}
