/*
 * Sends a game's marketing calls to Amazon Pinpoint. Events and purchases are recorded through the
 * analytics client. Profile setters write attributes or metrics onto the current endpoint and send
 * each change at once, and app pause and resume stop and start the Pinpoint session. When the
 * in-app message handler is enabled, it is told of every logged event and every session change,
 * and a logged "_inapp.message_displayed" event is also passed to the bus callback and the
 * listener. OTP trigger and validate calls pass a lock-guarded cooldown and a per-session attempt
 * count, then POST to the marketing service on a worker thread.
 */
package csdk.glumarketing.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfile;
import com.amazonaws.regions.Regions;

import csdk.glumarketing.Consts;
import csdk.glumarketing.ICrossPromoLogic;
import csdk.glumarketing.IMarketing;
import csdk.glumarketing.IMarketingListener;
import csdk.glumarketing.OTPCallback;
import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.eventbus.IMarketingInternalCallback;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;
import csdk.glumarketing.util.JsonUtil;
import csdk.glumarketing.util.NetworkResponse;
import csdk.glumarketing.util.NetworkUtils;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Pinpoint backend: events go to Pinpoint analytics, profile setters to the endpoint profile,
 * application pause/resume to session stop/start, and OTP requests to the marketing service.
 */
public class PinpointImpl implements IMarketing, IMarketingInternal {

    /**
     * Set by the constructor only when push notifications are not disabled, and cleared by
     * onDestroy only while it still holds this instance's manager; volatile so getPinpointManager
     * reads the latest value from any thread.
     */
    private static volatile PinpointManager sPinpointManager;

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    /**
     * Built from the Cognito region, the pool id and the Pinpoint app id in configSdk; every
     * analytics, targeting and session call in this class goes through it.
     */
    private final PinpointManager mPinpointManager;
    private final GluEventBus mEventBus;
    private final Object mToken;
    /**
     * Null when disabled.inAppMessaging is set.
     */
    private final PinpointIAMHandler mIAMHandler;
    /**
     * Base URL for OTP requests, null when configSdk lacks the key; the action name is appended
     * after a slash.
     */
    private final String mOtpEndpoint;
    private final long mOtpCooldownInMs;
    /**
     * Number of validations allowed between two onApplicationResume calls, 5 when unset.
     */
    private final long mOtpMaxAttemptsPerSession;

    /**
     * Guarded by this.
     */
    private long mLastOtpTriggerTime;
    /**
     * Validations counted since the last onApplicationResume, refused ones included; also guarded
     * by this.
     */
    private long mOtpAttempts;

    /**
     * Null until init, so shown-message data reaches the bus only after init has run.
     */
    private volatile IMarketingInternalCallback mCallback;
    /**
     * Set by setMarketingListener; while it is null, notification taps and shown messages are not
     * reported.
     */
    private volatile IMarketingListener mListener;

    /**
     * Application context, kept so that onDestroy unregisters the receiver from the same context
     * it was registered on.
     */
    private final Context mContext;
    /**
     * Hears the tap on a posted Pinpoint push and hands the push's data to the listener.
     */
    private final BroadcastReceiver mNotificationOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The volatile field is read once into a local, so a listener cleared on another
            // thread cannot become null between the check and the call.
            IMarketingListener listener = mListener;
            if (listener != null) {
                Map<String, Object> data = Common.createMap();
                // Every extra is read as a string and copied under its own key.
                for (String key : intent.getExtras().keySet()) {
                    data.put(key, intent.getStringExtra(key));
                }
                listener.onNotificationClicked(data);
            }
        }
    };

    /**
     * Builds the Pinpoint client, subscribes to the bus, builds the optional in-app message
     * handler, reads the OTP limits and registers the tap receiver. The final onApplicationResume
     * call uses mIAMHandler, so it must stay after all fields are set.
     */
    public PinpointImpl(Activity activity, Map<String, Object> configSdk, SharedPreferences brazePrefs, GluEventBus eb, Map<String, Object> disabled) {
        Context context = activity.getApplicationContext();
        Regions region = Regions.fromName(ConfigUtil.getString(configSdk, Consts.KEY_PINPOINT_COGNITO_REGION));
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(context,
                ConfigUtil.getString(configSdk, Consts.KEY_PINPOINT_COGNITO_POOL_ID), region);
        mPinpointManager = new PinpointManager(new PinpointConfiguration(context,
                ConfigUtil.getString(configSdk, Consts.KEY_PINPOINT_APP_ID), region, credentialsProvider));

        // The token only publishes, for the in-app message handler.
        mEventBus = eb;
        mToken = eb.subscribe(GluEventBus.GLOBAL_TOKEN, "@csdk.gluMarketing.pinpoint", Collections.<String>emptyList(), null);
        // marketingService.environment holds the base URL of the marketing service.
        mIAMHandler = ConfigUtil.getBoolean(disabled, Consts.IN_APP_MESSAGING, false) ? null : new PinpointIAMHandler(
                ConfigUtil.getString(configSdk, Consts.KEY_MARKETING_SERVICE_APPLICATION_ID, ""),
                ConfigUtil.getString(configSdk, Consts.KEY_MARKETING_SERVICE_ENVIRONMENT, ""),
                eb, mToken, context, (int) ConfigUtil.getLong(configSdk, Consts.KEY_PINPOINT_IAM_RETRY_IN_SEC, 60L));

        mOtpEndpoint = ConfigUtil.getString(configSdk, Consts.KEY_MARKETING_SERVICE_OTP_ENDPOINT, null);
        // Example: a cooldown of 60 s becomes 60000 ms, which is also the default when the key is
        // missing.
        mOtpCooldownInMs = ConfigUtil.getLong(configSdk, Consts.KEY_OTP_COOLDOWN_IN_SEC, 60L) * 1000L;
        mOtpMaxAttemptsPerSession = ConfigUtil.getLong(configSdk, Consts.KEY_OTP_MAX_ATTEMPTS_PER_SESSION, 5L);

        // Push notifications are handed to this manager unless they are disabled.
        if (!ConfigUtil.getBoolean(disabled, Consts.PINPOINT_PUSH_NOTIFICATION, false)) {
            sPinpointManager = mPinpointManager;
        }
        // A tap on such a push comes back as this broadcast while the SDK is up.
        mContext = context;
        context.registerReceiver(mNotificationOpenReceiver, new IntentFilter("com.amazonaws.intent.fcm.NOTIFICATION_OPEN"));

        // The SDK is created while the app runs, so its first session starts now.
        onApplicationResume();
    }

    /**
     * The manager of the live PinpointImpl, or null when there is none.
     */
    public static PinpointManager getPinpointManager(Context context) {
        // Null before any instance is built, when pushes are disabled, or after onDestroy of the
        // instance that set it.
        return sPinpointManager;
    }

    @Override
    public void init(IMarketingInternalCallback callback) {
        // Stored first so that onInAppMessageShown can use it from now on; the endpoint id is then
        // reported through the same callback.
        mCallback = callback;
        // The endpoint id is the marketing user id.
        callback.onSetMarketingUserID(endpoint().getEndpointId());
    }

    private EndpointProfile endpoint() {
        // Fetched on every use, so each setter writes to the targeting client's current endpoint.
        return mPinpointManager.getTargetingClient().currentEndpoint();
    }

    private void setAttribute(String key, List<String> values) {
        endpoint().addAttribute(key, values);
        // Each attribute write is sent as a profile update right away, so N setter calls cause N
        // updates.
        mPinpointManager.getTargetingClient().updateEndpointProfile();
    }

    private void setMetric(String key, Double value) {
        endpoint().addMetric(key, value);
        mPinpointManager.getTargetingClient().updateEndpointProfile();
    }

    /**
     * Numbers become metrics and every other value an attribute.
     */
    private AnalyticsEvent createEvent(String eventType, Map<String, Object> data) {
        // Example: {level=3, mode=pvp} gives the metric level=3.0 and the attribute mode="pvp"; a
        // Boolean becomes the text "true" or "false", and a null value becomes the text "null".
        AnalyticsEvent event = mPinpointManager.getAnalyticsClient().createEvent(eventType);
        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                if (entry.getValue() instanceof Number) {
                    event.withMetric(entry.getKey(), ((Number) entry.getValue()).doubleValue());
                } else {
                    event.withAttribute(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return event;
    }

    @Override
    public void logEvent(String eventType, Map<String, Object> data) {
        mLog.d("PINPOINT", "EVENT", "name", eventType);
        // The event is recorded first and then shown to the in-app message handler; a
        // displayed-message event also gets the extra handling below.
        mPinpointManager.getAnalyticsClient().recordEvent(createEvent(eventType, data));
        if (mIAMHandler != null) {
            mIAMHandler.triggerIAMEvent(eventType, data);
        }
        if ("_inapp.message_displayed".equals(eventType)) {
            onInAppMessageShown(data);
        }
    }

    /**
     * A shown message's data may carry cross-promo link info, kept under its treatment.
     */
    private void onInAppMessageShown(Map<String, Object> data) {
        // Every value is turned into text, so numbers arrive as, for example, "3", and null values
        // as "null".
        Map<String, String> extra = new HashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            extra.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        String treatment = extra.get("treatment_id");
        IMarketingInternalCallback callback = mCallback;
        // Forwarded only when init has run and the callback finds all cross-promo keys for this
        // treatment.
        if (callback != null && callback.allCrossPromoV2KeysPresent(treatment, extra)) {
            callback.handleIAM(treatment, extra, "PINPOINT");
        }
        IMarketingListener listener = mListener;
        if (listener != null) {
            Map<String, Object> payload = Common.createMap();
            // The listener sees the campaign id as the message and the full string map as extra.
            payload.put("message", extra.get("campaign_id"));
            payload.put("extra", extra);
            listener.onInAppMessageShow(payload);
        }
    }

    @Override
    public void logInAppPurchaseInUsd(String productId, Double amount, Map<String, Object> data) {
        // The data entries go in first, then the product id, the USD currency, the price as a
        // metric and a fixed quantity of 1.
        mPinpointManager.getAnalyticsClient().recordEvent(createEvent("_monetization.purchase", data)
                .withAttribute("_product_id", productId)
                .withAttribute("_currency", "USD")
                .withMetric("_item_price", amount)
                .withMetric("_quantity", 1.0));
    }

    @Override
    public void flushData() {
        // Sends the events queued by recordEvent.
        mPinpointManager.getAnalyticsClient().submitEvents();
    }

    @Override
    public void onApplicationPause() {
        // The session stops before the in-app message handler hears of the pause.
        mPinpointManager.getSessionClient().stopSession();
        if (mIAMHandler != null) {
            mIAMHandler.onSessionPause();
        }
    }

    @Override
    public void onApplicationResume() {
        synchronized (this) {
            // Each resume starts a new OTP session: the validation count goes back to zero, while
            // the trigger cooldown carries over.
            mOtpAttempts = 0;
        }
        mPinpointManager.getSessionClient().startSession();
        if (mIAMHandler != null) {
            mIAMHandler.onSessionResume();
        }
    }

    @Override
    public void onActivityPause() {
    }

    @Override
    public void onActivityResume() {
    }

    @Override
    public ICrossPromoLogic crossPromoLogic(String placementName) {
        // This backend gives no placement logic, so every placement name returns null.
        return null;
    }

    @Override
    public void onDestroy() {
        // Teardown order: session, in-app message handler, bus token, receiver, then the static
        // manager.
        mPinpointManager.getSessionClient().stopSession();
        if (mIAMHandler != null) {
            mIAMHandler.onSessionStop();
        }
        mEventBus.unsubscribe(mToken);
        mContext.unregisterReceiver(mNotificationOpenReceiver);
        // Compared by identity, so an instance built later that replaced the static keeps its
        // manager.
        if (sPinpointManager == mPinpointManager) {
            sPinpointManager = null;
        }
    }

    @Override
    public void setMarketingListener(IMarketingListener listener) {
        mListener = listener;
    }

    @Override
    public long getContentCardUnviewedCount() {
        // Content cards are not provided here: the count is 0 and the two methods that follow do
        // nothing.
        return 0;
    }

    @Override
    public void requestContentCardsRefresh() {
    }

    @Override
    public void showContentCards(String location) {
    }

    @Override
    public void setUserAttribute(String key, String value) {
        setAttribute(key, Collections.singletonList(value));
    }

    @Override
    public void setUserAttribute(String key, String[] value) {
        if (value == null) {
            mLog.w("PINPOINT", "ATTRIBUTE", "key", key, "e", "Null array ignored.");
            // Returns before touching the endpoint, so no profile update is sent.
            return;
        }
        setAttribute(key, Arrays.asList(value));
    }

    @Override
    public void setUserAttribute(String key, Double value) {
        setMetric(key, value);
    }

    @Override
    public void setUserAttribute(String key, Long value) {
        // Long metrics are stored as doubles, so values beyond 2^53 lose precision.
        setMetric(key, value.doubleValue());
    }

    @Override
    public void setUserAttribute(String key, Boolean value) {
        // Booleans are stored as the attribute text "true" or "false", not as metrics.
        setAttribute(key, Collections.singletonList(String.valueOf(value)));
    }

    @Override
    public void setDeviceID(String deviceId) {
        setAttribute("deviceID", Collections.singletonList(deviceId));
    }

    @Override
    public void setUserID(String userID) {
        // The user id goes on the endpoint's user rather than into an attribute, and then the
        // profile is sent.
        endpoint().getUser().setUserId(userID);
        mPinpointManager.getTargetingClient().updateEndpointProfile();
    }

    @Override
    public void setEmail(String email) {
        setAttribute(Consts.SUBSCRIPTION_CHANNEL_EMAIL, Collections.singletonList(email));
    }

    @Override
    public void setAlias(String alias, String label) {
        // The label is the attribute key and the alias is its single value.
        setAttribute(label, Collections.singletonList(alias));
    }

    @Override
    public void onDeepLinkEventReceived(String deepLink) {
    }

    @Override
    public void setUserSocialData(Map<String, Object> params, String type) {
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Example: type "fb" and key "id" give the attribute "fb.id". All keys are written
                // before a single profile update.
                endpoint().addAttribute(type + "." + entry.getKey(), Collections.singletonList(String.valueOf(entry.getValue())));
            }
            mPinpointManager.getTargetingClient().updateEndpointProfile();
        }
    }

    @Override
    public void setSubscriptionStatus(String type, String status) {
        // Example: type "email" and status "subscribed" give the attribute "email.subscription"
        // with the value "subscribed".
        setAttribute(type + ".subscription", Collections.singletonList(status));
    }

    /**
     * A trigger inside otp.cooldownInSec of the last one is refused without a request.
     */
    @Override
    public void triggerOTP(String email, String playerId, OTPCallback callback) {
        synchronized (this) {
            long now = System.currentTimeMillis();
            // The first trigger passes because the stored time is 0. With a 60000 ms cooldown, a
            // trigger 30 s later gets "cooldown" and one 60 s later goes through.
            if (mLastOtpTriggerTime != 0 && now - mLastOtpTriggerTime < mOtpCooldownInMs) {
                if (callback != null) callback.onResult(false, "cooldown");
                return;
            }
            // The time is stamped before the request is sent, so a request that later fails still
            // starts the cooldown.
            mLastOtpTriggerTime = now;
        }
        sendOTPRequest("trigger", email, playerId, null, callback);
    }

    /**
     * At most otp.maxAttemptsPerSession validations are sent in one session.
     */
    @Override
    public void validateOTP(String email, String playerId, String code, OTPCallback callback) {
        synchronized (this) {
            // The count is incremented before the check, refused calls included. With the default
            // of 5, calls 1 to 5 are sent, and the 6th and later get "maxAttemptsPerSession" until
            // the next resume.
            if (++mOtpAttempts > mOtpMaxAttemptsPerSession) {
                if (callback != null) callback.onResult(false, "maxAttemptsPerSession");
                return;
            }
        }
        sendOTPRequest("validate", email, playerId, code, callback);
    }

    /**
     * POSTs {email, playerId, code} to the OTP endpoint's action path on a worker thread; a 2xx
     * answer is success, anything else reports its error.
     */
    private void sendOTPRequest(final String action, String email, String playerId, String code, final OTPCallback callback) {
        final Map<String, Object> body = Common.createMap();
        body.put("email", email);
        body.put("playerId", playerId);
        if (code != null) {
            body.put("code", code);
        }
        final Map<String, String> headers = Collections.singletonMap("Content-Type", "application/json");
        // Each request gets a new thread, so the callback runs on that worker thread, not on the
        // caller's thread.
        new Thread() {
            public void run() {
                String error;
                try {
                    // With no endpoint configured, the string starts with "null", which has no URL
                    // protocol, so the MalformedURLException text is reported.
                    NetworkResponse response = NetworkUtils.sendRequest("POST", new URL(mOtpEndpoint + "/" + action), headers, JsonUtil.toJson(body));
                    boolean success = response.code >= 200 && response.code < 300;
                    // Example: 204 gives success, 404 gives "HTTP 404", and a failed connection
                    // gives code 0 with the throwable's text.
                    error = success ? null : (response.throwable != null ? response.throwable.toString() : "HTTP " + response.code);
                } catch (MalformedURLException e) {
                    error = e.toString();
                }
                mLog.d("PINPOINT", "OTP", "action", action, "error", error);
                // Success is reported exactly when the error is null.
                if (callback != null) callback.onResult(error == null, error);
            }
        }.start();
    }
}
