// Stand-in for the game's native library: the natives of csdk.gluiap.GluIAPNativeBridge.
package nativehost;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import csdk.gluiap.GluIAPNativeBridge;
import csdk.gluiap.QueryEvent;
import csdk.gluiap.QueryNotificationsEvent;
import csdk.gluiap.QuerySubscriptionAwardsEvent;
import csdk.gluiap.QuerySubscriptionsEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;

/**
 * Every native but getCurrentActivity only logs to NativeLog, and several log just some of their
 * arguments.
 */
@Implements(GluIAPNativeBridge.class)
public class ShadowGluIAPNativeBridge {
    /** The native side hands out the Unity player's current activity. */
    @Implementation
    protected static Activity getCurrentActivity(long nativeData) {
        // Returns whatever UnityPlayer.currentActivity holds at the time of the call.
        return UnityPlayer.currentActivity;
    }

    @Implementation
    protected static void destroy(long nativeData) {
        NativeLog.record("GluIAP.destroy", nativeData);
    }

    @Implementation
    protected static void onPurchaseEvent(long nativeData, String productId, String transactionState,
            String transactionId, String receiptBase64Data, String validationReceipt, String error,
            Map<String, Object> extra) {
        NativeLog.record("GluIAP.onPurchaseEvent", nativeData, productId, transactionState, transactionId,
                receiptBase64Data, validationReceipt, error, extra);
    }

    @Implementation
    protected static void onQueryEvent(long nativeData, int itemCount, String[] productId, String[] title,
            String[] description, String[] price, String[] priceCurrencyCode, float[] priceAsDecimal, String error) {
        // Title, description, currency code and decimal prices are not logged.
        NativeLog.record("GluIAP.onQueryEvent", nativeData, itemCount, productId, price, error);
    }

    @Implementation
    protected static void onQueryEvent2(long nativeData, QueryEvent event) {
        // The event's fields are read directly, so a null event throws NullPointerException.
        NativeLog.record("GluIAP.onQueryEvent2", nativeData, event.products, event.error);
    }

    @Implementation
    protected static void onQuerySubscriptionsEvent(long nativeData, QuerySubscriptionsEvent event) {
        NativeLog.record("GluIAP.onQuerySubscriptionsEvent", nativeData, event.items, event.error);
    }

    @Implementation
    protected static void onQuerySubscriptionAwardsEvent(long nativeData, QuerySubscriptionAwardsEvent event) {
        NativeLog.record("GluIAP.onQuerySubscriptionAwardsEvent", nativeData, event.items, event.error);
    }

    @Implementation
    protected static void onQueryNotificationsEvent(long nativeData, QueryNotificationsEvent event) {
        NativeLog.record("GluIAP.onQueryNotificationsEvent", nativeData, event.items, event.error);
    }
}
