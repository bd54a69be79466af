/*
 * Holds the string constants shared across the marketing SDK: config keys, network and attribute
 * names, subscription channels and statuses, and storage names. In the factory, PINPOINT and
 * PENGUIN serve both as flags inside the csdk.gluMarketing.disabled config map and as keys of the
 * service map handed to MarketingHandler. The two storage names are the SharedPreferences files
 * that the factory opens.
 */
package csdk.glumarketing;

public class Consts {
    // General
    public static final String SDK_GLU_MARKETING = "gluMarketing";

    // Services dependent
    public static final String PINPOINT = "pinpoint";
    public static final String PENGUIN = "penguin";

    // csdk Configuration
    public static final String KEY_PINPOINT_COGNITO_POOL_ID = PINPOINT + ".identityPoolId";
    public static final String KEY_PINPOINT_COGNITO_REGION = PINPOINT + ".region";
    public static final String KEY_PINPOINT_APP_ID = PINPOINT + ".appId";
    public static final String KEY_PINPOINT_IAM_RETRY_IN_SEC = PINPOINT + ".iamRetryInSec";
    public static final String KEY_MARKETING_SERVICE_APPLICATION_ID = "marketingService.applicationId";
    public static final String KEY_MARKETING_SERVICE_ENVIRONMENT = "marketingService.environment";
    public static final String KEY_MARKETING_SERVICE_OTP_ENDPOINT = "marketingService.otpEndpoint";
    public static final String KEY_OTP_COOLDOWN_IN_SEC = "otp.cooldownInSec";
    public static final String KEY_OTP_MAX_ATTEMPTS_PER_SESSION = "otp.maxAttemptsPerSession";

    // Supported networks.
    public static final String NETWORK_FB = "facebook";
    public static final String NETWORK_TWTR = "twitter";

    // Attributes.
    public static final String ATTRIBUTE_LANGUAGE = "language";
    public static final String ATTRIBUTE_GLUANALYTICS_ID = "GluAnalyticsID";
    public static final String ATTRIBUTE_DATE_OF_BIRTH = "dateOfBirth";

    public static final String UNDER_AGE_USER = "underAgeUser";

    // Supported subscription types.
    public static final String SUBSCRIPTION_CHANNEL_EMAIL = "email";
    public static final String SUBSCRIPTION_CHANNEL_PUSH_NOTIFICATION = "pushNotification";

    public static final String SUBSCRIPTION_STATUS_SUBSCRIBED = "subscribed";
    public static final String SUBSCRIPTION_STATUS_UNSUBSCRIBED = "unsubscribed";
    public static final String SUBSCRIPTION_STATUS_OPTED_IN = "optedIn";
    public static final String SUBSCRIPTION_STATUS_OPTED_OUT = "optedOut";

    // Config keys
    public static final String EMAIL_REGISTRATION = "emailRegistration";
    public static final String PINPOINT_PUSH_NOTIFICATION = "pinpointPushNotification";
    public static final String IN_APP_MESSAGING = "inAppMessaging";
    public static final String INTERNAL_TARGETED_ADS_STR = "internalTargetedAds";
    public static final String TEEN_STR = "teen";
    /**
     * Also read from the disabled map by the factory. When it is true, Penguin is turned off
     * exactly as the PENGUIN flag would turn it off.
     */
    public static final String PROFILE_SERVICE = "profileService";

    // Shared preferences storage names
    public static final String SDK_DATA_STORAGE = "glu-marketing";
    public static final String BRAZE_DATA_STORAGE = "glu-braze";

    // Data storage keys
    public static final String CONSENT_STATUS = "hasConsent";
    public static final String MONTH_OF_BIRTH = "month_of_birth";
    public static final String ATTRIBUTE_REV_ID = "RevID";
    public static final String CCPA_OPT_OUT = "ccpaOptOut";

    public static final String BRAZE_NOTIFICATION_KEY = "notifyKey";
}
