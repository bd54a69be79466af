package csdk.gluiap.eventbus;

import csdk.gluiap.impl.InAppPurchaseImpl;
import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;

import java.util.Collections;
import java.util.Map;

/**
 * Bridges the event bus and the IAP SDK both ways: a purchase asked for on the bus starts one, and
 * product prices and revenue are published to the SDKs that track them.
 */
public class GluIAPEventHandler implements GluEventBus.IEventHandler {
    private static final String ID_HANDLER = "@csdk.gluIAP";
    private static final String CHANNEL_SDK = "#csdk.gluIAP";
    private static final String CHANNEL_SDK_EVT = "#csdk.gluIAP.evt";

    private final GluEventBus mEventBus;
    private final InAppPurchaseImpl mIAP;
    private Object mToken;

    private GluIAPEventHandler(GluEventBus eventBus, InAppPurchaseImpl iap) {
        mEventBus = eventBus;
        mIAP = iap;
    }

    public static GluIAPEventHandler subscribe(GluEventBus eventBus, Object token, InAppPurchaseImpl iap) {
        GluIAPEventHandler handler = new GluIAPEventHandler(eventBus, iap);
        handler.mToken = eventBus.subscribe(token, ID_HANDLER, Collections.singletonList(CHANNEL_SDK), handler);
        return handler;
    }

    public void onDestroy() {
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String id, GluEventBus.Event evt) {
        // Other actions on the channel (such as a late "reconfigure") are not this handler's.
        if (evt != null && CHANNEL_SDK.equals(evt.channel) && "purchaseIAP".equals(evt.action)) {
            mIAP.purchase(ConfigUtil.getString(evt.data, "product"));
        }
    }

    public void publishProductPrice(String productId, String priceString) {
        Map<String, Object> data = Common.createMap();
        data.put("productId", productId);
        data.put("price", priceString);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "productPrice", null, data));
    }

    /** Revenue of a validated purchase, to app tracking (local price) and marketing and analytics (USD). */
    public void trackRevenue(String productId, double usdPrice, String currencyCode, Double localPrice, Map<String, Object> extra) {
        Map<String, Object> data = Common.createMap();
        data.put("sku", productId);
        data.put("localizedCurrencyCode", currencyCode);
        data.put("localizedPrice", localPrice);
        data.put("price", usdPrice);
        data.put("data", extra);
        mEventBus.publish(mToken, new GluEventBus.Event("#csdk.gluAppTracking", "trackRevenue", null, data));

        Map<String, Object> usd = Common.createMap();
        usd.put("sku", productId);
        usd.put("price", usdPrice);
        usd.put("data", extra);
        mEventBus.publish(mToken, new GluEventBus.Event("#csdk.gluMarketing", "logInAppPurchaseInUSD", null, usd));
        mEventBus.publish(mToken, new GluEventBus.Event("#csdk.gluAnalytics", "logInAppPurchaseInUSD", null, usd));
    }
}
