/*
 * Declares the callbacks a marketing implementation uses to reach the surrounding SDK: purchase,
 * consent and offerwall requests, ID and attribute relays, link handling, install and launch
 * reporting, lifecycle notices and cross-promo queries.
 */
package csdk.glumarketing.eventbus;

import android.net.Uri;

import csdk.glumarketing.ICrossPromoLogic;

import java.util.Map;

public interface IMarketingInternalCallback {
    void onPurchaseIAP(String sku);
    void onShowConsent(String placement);
    void onShowOfferwall(String placement);
    void onSetMarketingUserID(String marketingUserID);
    void onSetEmail(String email);
    void onSetUserAttribute(String keyPath, String value, String type);
    Uri onLinkOpen(Uri url);
    void onPublishInstall(Map<String, Object> config);
    void onPublishLaunch(Map<String, Object> config);
    void onDestroy();
    void onInit(String gluSdkVersion);
    ICrossPromoLogic crossPromoLogic(String id);
    void handleIAM(String id, Map<String, String> iam, String messageStatus);
    boolean allCrossPromoV2KeysPresent(String keyPath, Map<String, String> data);
}
