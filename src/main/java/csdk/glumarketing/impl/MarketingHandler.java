/*
 * Sends each marketing API call out to a map of named backends and stands between them and the
 * app's single listener. init subscribes to the broadcast manager under a random per-instance key,
 * passes the shared callback to each backend that implements IMarketingInternal, and hooks
 * lifecycle callbacks that drive the pause and resume fan-outs. Backends report back through this
 * object, which forwards their reports to the current listener. Deep links are parsed, logged to
 * every backend, routed by host to the callback, and published first as an install and afterwards
 * as launches. onDestroy tears all of this down and empties the map.
 */
package csdk.glumarketing.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import csdk.glumarketing.ICrossPromoLogic;
import csdk.glumarketing.IMarketing;
import csdk.glumarketing.IMarketingListener;
import csdk.glumarketing.OTPCallback;
import csdk.glumarketing.eventbus.IMarketingInternalCallback;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.GluActivityLifecycleCallbacks;
import csdk.glumarketing.util.IAction2;
import csdk.glumarketing.util.broadcastmanager.IBroadcastManger;
import csdk.glumarketing.util.broadcastmanager.ISubscriber;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class MarketingHandler implements IMarketing, IMarketingListener {

    /**
     * Never holds null, because setMarketingListener replaces a null argument with the no-op
     * listener; the forwarding methods can therefore call get() directly. The atomic reference
     * makes a replaced listener visible to callbacks running on other threads.
     */
    private final AtomicReference<IMarketingListener> mListener = new AtomicReference<>(NullMarketingListener.INSTANCE);
    private final ConcurrentHashMap<String, IMarketing> mHandlers = new ConcurrentHashMap<>();

    private final IBroadcastManger mBroadcastManager;
    /**
     * The same random key is used to subscribe in init and to unsubscribe in onDestroy, so two
     * handlers sharing one broadcast manager do not remove each other's subscription.
     */
    private final UUID mSubscriberKey;

    private SharedPreferences mSharedPreferences;
    private SharedPreferences mMarketingPreferences;
    /**
     * Persisted in mMarketingPreferences; once it is true, deep links publish launch events
     * instead of an install event.
     */
    private static final String KEY_APP_INSTALL_EVENT_IS_HANDLED = "appInstallEventIsHandled";

    /**
     * Set only by the two disable methods below and never reset, so once a publish is disabled it
     * stays off for the rest of this instance's life.
     */
    private boolean disablePublishInstallFromLink;
    private boolean disablePublishLaunchFromLink;

    private ISubscriber mSubscriber;
    private GluActivityLifecycleCallbacks mGluActivityLifecycleCallbacks;
    private Activity mActivity;
    private IMarketingInternalCallback mCallback;

    /**
     * Copies the entries into its own concurrent map, so later changes to the caller's map are not
     * seen here.
     */
    public MarketingHandler(Map<String, IMarketing> handlers, IBroadcastManger broadcastManager, SharedPreferences sharedPreferences, SharedPreferences marketingPreferences) {

        mHandlers.putAll(handlers);

        mBroadcastManager = broadcastManager;

        mSharedPreferences = sharedPreferences;
        mMarketingPreferences = marketingPreferences;

        mSubscriberKey = UUID.randomUUID();

        disablePublishInstallFromLink = false;
        disablePublishLaunchFromLink = false;
    }

    /**
     * Must run before onDestroy, which dereferences the lifecycle callback object created here.
     * Backends are initialised before onInit is sent, so by the time the callback hears of init,
     * each IMarketingInternal backend already holds it.
     */
    public void init(final Activity activity, final IMarketingInternalCallback callback) {
        mActivity = activity;
        mSubscriber = MarketingSubscriber.subscribe(activity, mBroadcastManager, mSubscriberKey, this,mSharedPreferences);

        for (IMarketing v : mHandlers.values()) {
            if (v instanceof IMarketingInternal) {
                ((IMarketingInternal)v).init(callback);
            }
        }

        mCallback = callback;
        callback.onInit("4.6.0-889186f");

        // Application-level pause and resume reach every backend whichever activity caused them.
        // Activity-level events are forwarded only for the activity passed to init, so other
        // screens of the app do not pause or resume the backends.
        mGluActivityLifecycleCallbacks = new GluActivityLifecycleCallbacks(activity, new IAction2<String, Activity>() {
            @Override
            public void apply(String method, final Activity eventActivity) {

                if ("onApplicationResumed".equals(method)) {
                    MarketingHandler.this.onApplicationResume();
                } else if ("onApplicationPaused".equals(method)) {
                    MarketingHandler.this.onApplicationPause();
                } else if ("onActivityResumed".equals(method)) {
                    if(mActivity!=null && mActivity.equals(eventActivity)) {
                        MarketingHandler.this.onActivityResume();
                    }
                } else if ("onActivityPaused".equals(method)) {
                    if(mActivity!=null && mActivity.equals(eventActivity)) {
                        MarketingHandler.this.onActivityPause();
                    }
                }
            }
        });
    }

    public void disablePublishInstallFromLink()
    {
        disablePublishInstallFromLink = true;
    }

    public void disablePublishLaunchFromLink()
    {
        disablePublishLaunchFromLink = true;
    }

    /**
     * Unsubscribing first stops broadcasts during teardown. After the clear, every fan-out method
     * loops over nothing and both OTP methods report that no handler is available.
     */
    @Override
    public void onDestroy() {
        mBroadcastManager.unsubscribe(mSubscriberKey);

        for (IMarketing v : mHandlers.values()) {
            v.onDestroy();
        }

        mHandlers.clear();

        if(mCallback!=null) {
            mCallback.onDestroy();
        }

        mGluActivityLifecycleCallbacks.destroy();
        mGluActivityLifecycleCallbacks = null;

        mActivity = null;
    }

    @Override
    public void onApplicationPause() {
        for (IMarketing v : mHandlers.values()) {
            v.onApplicationPause();
        }
    }

    @Override
    public void onApplicationResume() {
        for (IMarketing v : mHandlers.values()) {
            v.onApplicationResume();
        }
    }

    @Override
    public void onActivityPause() {
        for (IMarketing v : mHandlers.values()) {
            v.onActivityPause();
        }
    }

    @Override
    public void onActivityResume() {
        for (IMarketing v : mHandlers.values()) {
            v.onActivityResume();
        }
    }

    @Override
    public void flushData() {
        for (IMarketing v : mHandlers.values()) {
            v.flushData();
        }
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> eventDetails) {
        for (IMarketing v : mHandlers.values()) {
            v.logEvent(eventName, eventDetails);
        }
    }

    @Override
    public void logInAppPurchaseInUsd(String productId, Double amount, Map<String, Object> eventDetails) {
        for (IMarketing v : mHandlers.values()) {
            v.logInAppPurchaseInUsd(productId, amount, eventDetails);
        }
    }

    @Override
    public void setAlias(String alias, String label) {
        for (IMarketing v : mHandlers.values()) {
            v.setAlias(alias, label);
        }
    }

    /**
     * Every backend is told the new email first; the callback hears it only after all backends
     * have it, and only if init has run.
     */
    @Override
    public void setEmail(String email) {

        for (IMarketing v : mHandlers.values()) {
            v.setEmail(email);
        }

        if(mCallback!=null) {
            mCallback.onSetEmail(email);
        }
    }

    @Override
    public void setUserSocialData(Map<String, Object> payload, String source) {
        for (IMarketing v : mHandlers.values()) {
            v.setUserSocialData(payload, source);
        }
    }

    @Override
    public void setSubscriptionStatus(String channel, String subscriptionStatus) {
        for (IMarketing v : mHandlers.values()) {
            v.setSubscriptionStatus(channel, subscriptionStatus);
        }
    }

    @Override
    public void setUserAttribute(String key, String value) {
        for (IMarketing v : mHandlers.values()) {
            v.setUserAttribute(key, value);
        }
    }

    @Override
    public void setUserAttribute(String key, Long value) {
        for (IMarketing v : mHandlers.values()) {
            v.setUserAttribute(key, value);
        }
    }

    @Override
    public void setUserAttribute(String key, Double value) {
        for (IMarketing v : mHandlers.values()) {
            v.setUserAttribute(key, value);
        }
    }

    @Override
    public void setUserAttribute(String key, Boolean value) {
        for (IMarketing v : mHandlers.values()) {
            v.setUserAttribute(key, value);
        }
    }

    @Override
    public void setUserAttribute(String key, String[] value) {
        for (IMarketing v : mHandlers.values()) {
            v.setUserAttribute(key, value);
        }
    }

    @Override
    public void setUserID(String userId) {
        for (IMarketing v : mHandlers.values()) {
            v.setUserID(userId);
        }
    }

    @Override
    public void setDeviceID(String deviceId) {
        for (IMarketing v : mHandlers.values()) {
            v.setDeviceID(deviceId);
        }
    }

    @Override
    public void showContentCards(String placement) {
        for (IMarketing v : mHandlers.values()) {
            v.showContentCards(placement);
        }
    }

    @Override
    public void requestContentCardsRefresh() {
        for (IMarketing v : mHandlers.values()) {
            v.requestContentCardsRefresh();
        }
    }

    /**
     * Not sent to the backends: the answer comes entirely from the init callback, and it is null
     * before init.
     */
    @Override
    public ICrossPromoLogic crossPromoLogic(String placement) {
        if (mCallback != null)
            return mCallback.crossPromoLogic(placement);
        return null;
    }

    /**
     * Backends receive this handler instead of the app's listener, so their callbacks pass through
     * the null-map replacement below; a null listener unhooks every backend by passing null.
     */
    @Override
    public void setMarketingListener(IMarketingListener listener) {
        mListener.set((listener != null) ? listener : NullMarketingListener.INSTANCE);

        for (IMarketing v : mHandlers.values()) {
            v.setMarketingListener(listener != null?this:null);
        }
    }

    /**
     * A null map is replaced with Common.createMap() before forwarding, so the app's listener is
     * not handed null params from here.
     */
    @Override
    public void onNotificationClicked(Map<String, Object> params) {

        if (params == null) {
            params = Common.createMap();
        }

        mListener.get().onNotificationClicked(params);

    }

    private Map<String, Object> buildDeepLinkUrl(Uri uri)
    {
        Map<String, Object> deepLinkData = new HashMap<>();
        if(uri!=null) {
            deepLinkData.put("fullUrl", uri.toString());
            deepLinkData.put("scheme", uri.getScheme());
            deepLinkData.put("host", uri.getHost());
            deepLinkData.put("path", uri.getPath());

            Map<String, Object> deeplinkQueryData = new HashMap<>();
            // getQueryParameterNames is unsupported on opaque URIs, so an empty set is iterated
            // for them instead.
            for (String key : uri.isOpaque() ? Collections.<String>emptySet() : uri.getQueryParameterNames()) {
                if (!key.isEmpty()) {
                    deeplinkQueryData.put(key, uri.getQueryParameter(key));
                }
            }
            deepLinkData.put("query", deeplinkQueryData);
        }
        return deepLinkData;
    }

    private Map<String, Object> buildDeepLinkEvent(Uri uri)
    {
        Map<String, Object> deepLinkEvent = new HashMap<>();
        deepLinkEvent.put("deepLink", buildDeepLinkUrl(uri));
        return deepLinkEvent;
    }


    @Override
    public void onDeepLinkEventReceived(String url) {
        // A null url returns before the install flag is written, so it does not count as the first
        // link.
        if (url == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        Map<String, Object> deeplinkMap = null;

        if (uri != null) {
            deeplinkMap = new HashMap<>();
            // Query parameters are flattened here as "query.<name>" keys, e.g. "query.sku", unlike
            // the nested "query" map in the install and launch payloads. An opaque link, such as
            // "covethome:promo", has none.
            for (String key : uri.isOpaque() ? Collections.<String>emptySet() : uri.getQueryParameterNames()) {
                if (!key.isEmpty()) {
                    deeplinkMap.put("query." + key, uri.getQueryParameter(key));
                }
            }

            deeplinkMap.put("fullUrl", uri.toString());
            deeplinkMap.put("scheme", uri.getScheme());
            deeplinkMap.put("host", uri.getHost());
            deeplinkMap.put("path", uri.getPath());

            logEvent("click_dynamic_link", deeplinkMap);

            // Host matching ignores case, so "PurchaseIAP" also routes here; a missing product
            // parameter reaches the callback as null.
            if("purchaseIAP".equalsIgnoreCase(uri.getHost()))
            {
                if(mCallback!=null) {
                    mCallback.onPurchaseIAP( uri.getQueryParameter("product"));
                }
            }
            else if("showConsent".equalsIgnoreCase(uri.getHost()))
            {
                if(mCallback!=null) {
                    mCallback.onShowConsent(uri.getQueryParameter("placement"));
                }
            }
            else if("showOfferwall".equalsIgnoreCase(uri.getHost()))
            {
                if(mCallback!=null) {
                    // The offerwall placement is fixed, and no query parameter on the link is
                    // passed on.
                    mCallback.onShowOfferwall("rewarded.interstitial");
                }
            }
            else {
                if (mCallback != null) {
                    // For any other host the callback may choose a redirect. A non-null target is
                    // opened with an ACTION_VIEW intent from the init activity and the method
                    // returns at once: no install or launch event is published and the install
                    // flag is left unchanged.
                    Uri targetUri = mCallback.onLinkOpen(uri);
                    if (targetUri != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, targetUri);
                        mActivity.startActivity(intent);
                        return;
                    }
                }
            }

            // An install is published only while the persisted flag is false. If install
            // publishing is disabled, that first link falls through to a launch event instead; if
            // both are disabled, nothing is published but the flag is still set below.
            if(!disablePublishInstallFromLink && !mMarketingPreferences.getBoolean(KEY_APP_INSTALL_EVENT_IS_HANDLED, false)) {
                Log.d("GluMarketing", "Publish install event");
                mCallback.onPublishInstall(buildDeepLinkEvent(uri));
            }
            else if(!disablePublishLaunchFromLink)
            {
                Log.d("GluMarketing", "Publish launch event");
                mCallback.onPublishLaunch(buildDeepLinkEvent(uri));
            }
        }
        // Record that app install event has been handled
        SharedPreferences.Editor prefsEditor = mMarketingPreferences.edit();
        // Stored with apply, which updates memory at once and writes to disk in the background, so
        // the flag survives app restarts.
        prefsEditor.putBoolean(KEY_APP_INSTALL_EVENT_IS_HANDLED, true);
        prefsEditor.apply();
    }

    @Override
    public long getContentCardUnviewedCount() {
        return 0;
    }

    @Override
    public void onInAppMessageShow(Map<String, Object> params) {

        if (params == null) {
            params = Common.createMap();
        }

        mListener.get().onInAppMessageShow(params);
    }

    /**
     * Only the first PinpointImpl the map iteration reaches gets the request, and only that
     * backend answers. With none present, or after onDestroy, the callback gets false and a fixed
     * message synchronously.
     */
    @Override
    public void triggerOTP(String email, String playerId, OTPCallback callback) {
        for (IMarketing v : mHandlers.values()) {
            if (v instanceof PinpointImpl) {
                v.triggerOTP(email, playerId, callback);
                return;
            }
        }
        if (callback != null) callback.onResult(false, "No handler available");
    }

    @Override
    public void validateOTP(String email, String playerId, String code, OTPCallback callback) {
        for (IMarketing v : mHandlers.values()) {
            if (v instanceof PinpointImpl) {
                v.validateOTP(email, playerId, code, callback);
                return;
            }
        }
        if (callback != null) callback.onResult(false, "No handler available");
    }

}
