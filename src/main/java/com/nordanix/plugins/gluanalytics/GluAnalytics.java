/*
 * Collects analytics events from app code and from lifecycle calls, and turns each one into a JSON
 * record saved to one of two record streams: the analytics stream or the PPS stream. Public
 * methods run on the caller's thread. They open a JSON object with a timestamp and post it as a
 * Message. handleMessage, running on the Looper given to the constructor, closes each record with
 * the device, revenue, user and session identifiers current at that moment. At app start it
 * resolves a device ID and a revenue ID, keeps them in SharedPreferences behind HMAC checksums,
 * and starts a heartbeat and a session ID poll whose HTTPS requests run on a two-thread executor.
 * init must come first, because it sets the callback that later steps call and posts the first
 * session start.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.amazonaws.util.IOUtils;
import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glucentralservices.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.network.GluTLS12SocketFactory;
import com.nordanix.plugins.gluanalytics.util.NetworkReachability;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.Conversion;
import com.nordanix.plugins.gluanalytics.util.Crypto;
import com.nordanix.plugins.gluanalytics.util.GoogleAdvertisingIDUtil;
import csdk.glumarketing.util.log.YLogger;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.ShortBufferException;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONStringer;

import static com.nordanix.plugins.gluanalytics.util.CollectionUtil.isEmpty;
import static com.nordanix.plugins.gluanalytics.util.CollectionUtil.putIfNotEmpty;
import static com.nordanix.plugins.gluanalytics.util.CollectionUtil.putIfNotNull;
import static com.nordanix.plugins.gluanalytics.util.CollectionUtil.writeSanitizedMap;
import static csdk.glumarketing.util.Common.propagate;

/**
 * Because this class is a Handler, handleMessage and every unsync_ method it reaches run on the
 * constructor's looper thread. mut_userId and mut_appForeground are written only there, apart from
 * the constructor. The public methods only prepare data and post messages, so anything a caller
 * logs is written in posting order.
 */
public class GluAnalytics extends Handler implements IAnalytics, IAnalyticsParametersGetter {
	private final YLogger mLog = YLogger.create(getClass());

	/**
	 * This is the HMAC key that hmacSHA256 uses for both the device ID and the revenue ID
	 * checksums. A stored value whose checksum does not match is read back as absent.
	 */
	private static final String PWD_CRYPTO_CHECKSUM = "appinstalled"; // Changing this invalidates all stored checksums

	/**
	 * The ID and its checksum are always written or removed together by
	 * writeAnalyticsDeviceIdentifier. readAnalyticsDeviceIdentifier returns the ID only when both
	 * keys exist and match.
	 */
	private static final String SPKEY_DEVICE_ID = "analyticsDeviceIdentifier";
	private static final String SPKEY_DEVICE_ID_CHECKSUM = "analyticsDeviceIdentifierCheck";

	/**
	 * These three keys store the revenue ID, its synced flag and a checksum that covers both, plus
	 * the Android ID. Changing any one of them alone makes readRevID return null.
	 */
	private static final String SPKEY_REVID = "revid";
	private static final String SPKEY_REVID_SYNCED = "revidSynced";
	private static final String SPKEY_REVID_CHECKSUM = "revidChecksum";

	/**
	 * The count grows by one each time the session ID answer differs from the last stored one. The
	 * orphan revid check compares it with mSessionLimitOrphanEvent.
	 */
	private static final String SPKEY_SESSION_COUNT = "sessionCount";

	/**
	 * Holds the last session ID that was counted, so a repeated poll answer with the same ID is
	 * not counted again.
	 */
	private static final String SPKEY_SESSION_ID = "sessionID";

	/**
	 * Seconds since the epoch. unsync_cacheLaunchTime writes it at the end of unsync_doAppStart,
	 * and unsync_getLastLaunchTime reads it later in the same app start.
	 */
	private static final String SPKEY_LAST_LAUNCH_TIMESTAMP = "lastLaunchTimestamp";
	/**
	 * When this flag is absent or false, unsync_doAppStart logs one "apa" event and then sets the
	 * flag to true.
	 */
	private static final String SPKEY_APP_INSTALLED = "appinstalled";

	/**
	 * Each code selects one branch of handleMessage, so the values only need to be distinct. A
	 * code with no branch is logged as an error. MESSAGE_START_SESSION only starts an AppSet ID
	 * lookup, and MESSAGE_START_SESSION_REAL does the actual work once the lookup ends.
	 */
	private static final int MESSAGE_START_SESSION = 10;
	private static final int MESSAGE_STOP_SESSION = 20;
	private static final int MESSAGE_LOG_EVT_EVENT = 30;
	private static final int MESSAGE_LOG_EVT_EVENT_WITH_GCS_USER = 190;
	private static final int MESSAGE_LOG_EVT_PINPOINT = 210;
	private static final int MESSAGE_LOG_MTU_EVENT = 40;
	private static final int MESSAGE_LOG_MTU_EVENT_TO_PENGUIN = 50;
	private static final int MESSAGE_HEARTBEAT = 60;
	private static final int MESSAGE_PPS_UPDATE_VALUE = 80;
	private static final int MESSAGE_SET_REVID = 100;
	private static final int MESSAGE_DESTROY = 110;
	private static final int MESSAGE_SET_USER_ID = 130;
	private static final int MESSAGE_LOG_CPU_EVENT = 140;
	private static final int MESSAGE_SESSION_ID = 160;
	private static final int MESSAGE_SET_SESSION_ID = 170;
	private static final int MESSAGE_PERFORMANCE_EVENT = 180;
	private static final int MESSAGE_START_SESSION_REAL = 200;

	/**
	 * These values go in arg1 of the start-session messages. ARG1_APP_START also resolves the IDs
	 * and logs the install and app start data. ARG1_APP_RESUME only begins a new session.
	 */
	private static final int ARG1_APP_START = 10;
	private static final int ARG1_APP_RESUME = 20;

	/**
	 * 30,000 ms between "pgr" heartbeat events. Each heartbeat schedules the next one, and
	 * stopping the session cancels the pending one.
	 */
	private static final long HEARTBEAT_PERIOD_MS = 30 * 1000;
	/**
	 * 60,000 ms between session ID requests while the app is in the foreground.
	 */
	private static final long SESSION_ID_PERIOD_MS = 60 * 1000;

	/**
	 * Written as the "i" field of each event. Only logEvent uses LOG_EVENT_SOURCE_CLIENT; every
	 * other path uses LOG_EVENT_SOURCE_SDK.
	 */
	private static final String LOG_EVENT_SOURCE_SDK = "SDK_STANDARD";
	private static final String LOG_EVENT_SOURCE_CLIENT = "SDK_CUSTOM";

	/**
	 * Both keys serve as SharedPreferences keys and as property names in setCustomProperties and
	 * getCustomProperties. A value that was never stored reads as true.
	 */
	public static final String KEY_USAGE_SHARING = "usageSharing";
	public static final String KEY_INTERNAL_TARGETED_ADS = "internalTargetedAds";

	/**
	 * The result of getDeviceId. source names the input that produced the ID, for example
	 * "sharedPreferences" for a verified stored ID or "uuid" for the random fallback. It is logged
	 * and passed to onInit.
	 */
	private static class DeviceIdInfo {
		public final String deviceId;
		public final String source;

		public DeviceIdInfo(String deviceId, String source) {
			this.deviceId = deviceId;
			this.source = source;
		}
	}

	/**
	 * An immutable pair swapped as a whole through mRevID. The MESSAGE_SET_REVID branch reads the
	 * old pair's synced flag to detect an orphaned revenue ID.
	 */
	private static class RevIDInfo {
		public final String id;
		public final boolean synced;

		public RevIDInfo(String id, boolean synced) {
			this.id = id;
			this.synced = synced;
		}
	}

	/**
	 * Carries an open JSONStringer from the caller's thread to the looper. A null or empty userID
	 * means the current user at handle time. isDeviceValue decides whether
	 * unsync_assertCanUpdatePSValue requires a device ID or a user ID.
	 */
	private static class PSValueUpdate {
		public final JSONStringer json;
		public final String userID;
		public final boolean isDeviceValue;

		public PSValueUpdate(JSONStringer json, String userID, boolean isDeviceValue) {
			this.json = json;
			this.userID = userID;
			this.isDeviceValue = isDeviceValue;
		}
	}

	/**
	 * An event that is closed with this userID instead of mut_userId. The "uid" field then comes
	 * from the event's own data.
	 */
	private static class LogEventWithGCSUser {
		public final JSONStringer json;
		public final String userID;

		public LogEventWithGCSUser(JSONStringer json, String userID) {
			this.json = json;
			this.userID = userID;
		}
	}

	private final Context mApplicationContext;
	/**
	 * When false, app start does not create a revenue ID, and mRevID stays at its null-ID pair
	 * until internal_setRevID posts one.
	 */
	private final boolean mRevIDEnabled;
	/**
	 * Starts from the "userIdentifier" runtime config value only when includeUserId is set;
	 * otherwise it starts as null. Later it is replaced only by MESSAGE_SET_USER_ID.
	 */
	private String mut_userId;

	/**
	 * Set to true by a session stop and back to false by a session start. While it is true there
	 * is no heartbeat to flush, so each plain or GCS-user event flushes on its own.
	 */
	private final AtomicBoolean mSessionStopCalled;
	/**
	 * Stays null until a geo lookup succeeds on an executor thread. getGeoLocation reads it from
	 * any thread.
	 */
	private final AtomicReference<GeoLocation> mGeoLocation;

	/**
	 * Set only in init. Every method that calls it, including the PPS request ID forwarding, needs
	 * init to have run.
	 */
	private IAnalyticsCallback mCallback;

	/**
	 * Maps an event_type prefix to a flat key/value array from flatten. beginJsonEvent appends the
	 * array to every event of that type.
	 */
	private final Map<String, String[]> mExtraFields;
	private final URL mGeoLookUpUrl;
	private final String mAnalyticsStreamName;
	private final IRecordStream mAnalyticsRecordStream;
	private final String mAppName;
	private final String mEnvironment;
	private final String mPPSAppName;
	private final String mPPSStreamName;
	private final IRecordStream mPPSRecordStream;
	private final String mSessionIDBaseAddress;
	private final SharedPreferences mSharedPrefs;
	/**
	 * The constructor seeds it from storage without a checksum check. App start replaces it with
	 * the result of getDeviceId.
	 */
	private final AtomicReference<String> mDeviceId;
	private final AtomicReference<RevIDInfo> mRevID;
	private final AtomicReference<String> mSessionID;
	private ExecutorService mExecutor;
	/**
	 * The largest session count at which a newly synced revenue ID still reports the old unsynced
	 * one as an "ORPHAN_REVID" event.
	 */
	private long mSessionLimitOrphanEvent;
	/**
	 * Device facts that are fixed for the process. unsync_doAppStart copies them into each "cpu"
	 * event together with the advertising IDs.
	 */
	private final Map<String, Object> mPartialCpuData;
	private final Map<String, Object> mRuntimeConfig;
	/**
	 * Added only to perf events, and only when it is non-empty.
	 */
	private final String mUnityVersion;
	private GluAnalyticsPinpoint mPinpointImpl;

	/**
	 * True between a session start and a session stop. A session ID answer that arrives while it
	 * is false is ignored.
	 */
	private boolean mut_appForeground;

	private NetworkReachability mNetworkReachability;

	// device data collected at app start
	private String mGoogleAdvertisingId;
	/**
	 * These device fields are filled on the looper at app start and reused by every later session
	 * start. They stay null until the first start, and mAppSetId is set by the AppSet task
	 * listener.
	 */
	private String mAndroidId;
	private Boolean mAdTrackingLimited;
	// Amazon specific
	private boolean mIsAmazonDevice;
	private boolean mAmazonLimitAdTracking;
	private String mAmazonAdvertisingId;
	private String mAppSetId;
	private IPerformance mPerformance;

	/**
	 * destroy clears this field from the caller's thread, and sendDataToCacheService checks it for
	 * null.
	 */
	private CacheService mCacheService;

	private final boolean mTomographyEnabled;
	private final boolean mSendPenguinMTU;
	private final boolean mOneWayHashUID;
	private final boolean mSendGeoEvent;
	/**
	 * Names that logEvent still sends while usage sharing is off. A null list lets nothing
	 * through.
	 */
	private List<Object> mCriticalEventList;
	private boolean mUsageSharing; // true == enable usage sharing
	private boolean mInternalTargetedAds;
	private boolean mShortcircuitEATargetedMarketing; // when set, internal targeted ads are reported off and can't be changed

	/**
	 * Passes this object as the parameters getter. Without this call mPinpointImpl stays null, and
	 * destroy skips it.
	 */
	public void enablePinpoint(GluEventBus eventBus) {
		mPinpointImpl = new GluAnalyticsPinpoint(eventBus, this);
	}

	public GluAnalytics(
			Context applicationContext,
			Looper looper,
			String appName,
			String env,
			String gameVer,
			Map<String, Object> runtimeConfig,
			URL geoLookUpUrl,
			String sessionIDBaseAddress,
			SharedPreferences sharedPreferences,
			IRecordStream analyticsRecordStream, String analyticsStreamName,
			IRecordStream pPSRecordStream, String pPSStreamName, String pPSAppName,
			String carrier, String deviceModel, IPerformance perf, long sessionLimitOrphanEvent, boolean revIDEnabled, boolean includeUserId,
			boolean sendTomographyData,
			boolean sendPenguinMTU,
			List<Object> criticalEvents, CacheService cacheService,
			boolean oneWayHashUID,
			boolean sendGeoEvent) {
		// The looper passed here decides which thread runs handleMessage. No message is posted
		// until init or a lifecycle call.
		super(looper);
		mApplicationContext = applicationContext.getApplicationContext();
		mGeoLookUpUrl = geoLookUpUrl;
		mDeviceId = new AtomicReference<String>();
		// Starting with a non-null pair whose id is null means getAndSet in the MESSAGE_SET_REVID
		// branch always returns an object whose id can be read.
		mRevID = new AtomicReference<RevIDInfo>(new RevIDInfo(null, false));
		mSessionID = new AtomicReference<String>();
		// Built once from the constructor arguments, so these fields are the same for every event
		// for the life of this object.
		mExtraFields = buildExtraFields(appName, env, gameVer, carrier, deviceModel, runtimeConfig);
		mPartialCpuData = buildPartialCpuData(runtimeConfig);
		mSharedPrefs = sharedPreferences;
		mAnalyticsRecordStream = analyticsRecordStream;
		mAnalyticsStreamName = analyticsStreamName;
		mAppName = appName;
		mEnvironment = env;
		mRevIDEnabled = revIDEnabled;
		mut_userId =
				includeUserId
						? ConfigUtil.getString(runtimeConfig, "userIdentifier")
						: null;
		mSessionStopCalled = new AtomicBoolean(false);
		// Two threads are shared by the geo lookup and the session ID requests, so neither kind of
		// request blocks the looper.
		mExecutor = Executors.newFixedThreadPool(2);
		mPPSRecordStream = pPSRecordStream;
		mPPSStreamName = pPSStreamName;
		mPPSAppName = pPSAppName;
		mSessionIDBaseAddress = sessionIDBaseAddress;
		mSessionLimitOrphanEvent = sessionLimitOrphanEvent;
		// Kept as a shallow copy, so replacing top-level entries in the caller's map later does
		// not change the segmentation values sent at app start or on a user change.
		mRuntimeConfig = CollectionUtil.shallowClone(runtimeConfig);
		mUnityVersion = ConfigUtil.getString(runtimeConfig, "unityVer", null);
		mNetworkReachability = new NetworkReachability(mApplicationContext);
		mGeoLocation = new AtomicReference<GeoLocation>(null);
		mPerformance = perf;
		// The performance object receives this instance so it can post its own events back through
		// internal_perfEvent.
		if (mPerformance != null) {
			mPerformance.internal_SetAnalytics(this);
		}
		mCacheService = cacheService;
		mTomographyEnabled = sendTomographyData;
		mSendPenguinMTU = sendPenguinMTU;
		mOneWayHashUID = oneWayHashUID;
		mSendGeoEvent = sendGeoEvent;
		mCriticalEventList = criticalEvents;
		// Both privacy flags are loaded from storage and default to true. setCustomProperties
		// updates the fields and storage together.
		mUsageSharing = mSharedPrefs.getBoolean(KEY_USAGE_SHARING,
				true);
		mInternalTargetedAds = mSharedPrefs.getBoolean(KEY_INTERNAL_TARGETED_ADS,
				true);
		mShortcircuitEATargetedMarketing = false;

		// use the previously stored device ID until app start resolves it
		String deviceId = mSharedPrefs.getString(SPKEY_DEVICE_ID, null);
		// This value has not been checksum-verified yet. An ID made only of '0' and '-' counts as
		// absent, so the getter returns null until app start.
		if (!isEmptyDeviceId(deviceId)) {
			mDeviceId.set(deviceId);
		}
	}

	@Override
	public void init(IAnalyticsCallback callback) {
		mLog.i(
				"GLUANALYTICS.INIT"
		);

		mCallback = callback;
		// Posted at the front of the queue, so the app-start session runs before anything already
		// queued, such as events logged before init or an earlier onResume.
		sendMessageAtFrontOfQueue(obtainMessage(MESSAGE_START_SESSION, ARG1_APP_START, 0));
	}

	@Override
	public void destroy() {
		mLog.i(
				"GLUANALYTICS.DESTROY"
		);
		// Only the message is queued; the performance object, cache service and pinpoint object
		// are torn down right away on the caller's thread. Messages already queued still run, and
		// sendDataToCacheService skips the cleared cache service.
		sendMessage(obtainMessage(MESSAGE_DESTROY));
		if (mPerformance != null) {
			mPerformance.destroy();
		}
		if (mCacheService != null) {
			mCacheService.destroy();
			mCacheService = null;
		}
		if (mPinpointImpl != null) {
			mPinpointImpl.destroy();
			mPinpointImpl = null;
		}
	}

	/**
	 * Uses ARG1_APP_RESUME, so the queued start only logs SESSION_START, restarts the heartbeat
	 * and requests a new session ID. The device and revenue IDs are not resolved again.
	 */
	@Override
	public void onResume() {
		mLog.i(
				"LIFECYCLE.RESUME"
		);
		sendMessage(obtainMessage(MESSAGE_START_SESSION, ARG1_APP_RESUME, 0));
		if (mPerformance != null) {
			mPerformance.onResume();
		}
	}

	/**
	 * The queued stop logs SESSION_STOP, cancels the heartbeat and the session ID poll, and
	 * flushes both streams.
	 */
	@Override
	public void onPause() {
		mLog.i(
				"LIFECYCLE.PAUSE"
		);
		sendEmptyMessage(MESSAGE_STOP_SESSION);
		if (mPerformance != null) {
			mPerformance.onPause();
		}
	}

	@Override
	public void perfSampleStart(String sampleName, int flags, Map<String, ?> metadata) {
		if (mPerformance != null) {
			mPerformance.perfSampleStart(sampleName, flags, metadata);
		}
	}

	@Override
	public void perfSampleEnd(String sampleName, Map<String, ?> metadata) {
		if (mPerformance != null) {
			mPerformance.perfSampleEnd(sampleName, metadata);
		}
	}

	/**
	 * Without a performance object this returns an empty PerfMeasure, and perfSampleAction returns
	 * false.
	 */
	@Override
	public PerfMeasure perfGetValues() {
		if (mPerformance == null) {
			return new PerfMeasure();
		}
		return mPerformance.perfGetValues();
	}

	@Override
	public boolean perfSampleAction(final String sampleName, int actionOrFlag) {
		if (mPerformance == null) {
			return false;
		}
		return mPerformance.perfSampleAction(sampleName, actionOrFlag);
	}

	/**
	 * The JSON is built here, so its "ts" is the time of this call, not the time it is written.
	 */
	@Override
	public void logEvent(String n, String st1, String st2, String st3, Long v, Long l, Map<String, ?> jsonData) {
		// with usage sharing off, only events on the critical list are sent
		if (!mUsageSharing) {
			// With sharing off, a null critical list drops every event. Otherwise only names
			// contained in the list pass.
			if (mCriticalEventList == null) {
				return;
			}
			if (!mCriticalEventList.contains(n)) {
				return;
			}
		}
		sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT, beginJsonEvent("evt", n, st1, st2, st3, v, l, jsonData, LOG_EVENT_SOURCE_CLIENT)));
	}

	/**
	 * The map is posted as it is, with no copy. The "cpu" event is built on the looper thread, so
	 * its timestamp is the handling time.
	 */
	@Override
	public void internal_logCpuEvent(Map<String, ?> jsonData) {
		sendMessage(obtainMessage(MESSAGE_LOG_CPU_EVENT, jsonData));
	}

	/**
	 * Unlike logEvent, this path is not filtered by the usage sharing flag, and it takes a
	 * BigDecimal value.
	 */
	@Override
	public void internal_logEvent_adImpression(String n, String st1, String st2, String st3, BigDecimal v, Long l, Map<String, ?> jsonData) {
		sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT, beginJsonEvent("evt", n, st1, st2, st3, v, l, jsonData, LOG_EVENT_SOURCE_SDK)));
	}

	/**
	 * There are three routes. If mut_userId is non-empty, the event is closed with that user.
	 * Otherwise, if jsonData holds a non-empty "gluCentralServicesUserID", it is closed with that
	 * ID. Otherwise it is closed with mut_userId as it is. For example, with no current user and a
	 * GCS user ID "g1", the record gets uid "g1". This path ignores usage sharing.
	 */
	@Override
	public void internal_logEvent(String name, String st1, String st2, String st3, Long v, Long l, Map<String, ?> jsonData) {
		JSONStringer json = beginJsonEvent("evt", name, st1, st2, st3, v, l, jsonData, LOG_EVENT_SOURCE_SDK);
		if (mut_userId!=null && !TextUtils.isEmpty(mut_userId)) {
			sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT, json));
			return;
		}
		String gcsUserID = ConfigUtil.getString(jsonData, "gluCentralServicesUserID");
		if (gcsUserID==null || TextUtils.isEmpty(gcsUserID)) {
			sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT, json));
			return;
		}
		sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT_WITH_GCS_USER, new LogEventWithGCSUser(json, gcsUserID)));
	}

	@Override
	public GeoLocation getGeoLocation() {
		return mGeoLocation.get();
	}


	/**
	 * Joins the six parts with no separator, and a null part prints as "null". The MD5 digest
	 * comes out as 32 upper-case hex characters. The string bytes use the platform default
	 * charset.
	 */
	private String buildMarketingHash(String gameId, String userId, String gameEventName, String marketingValue, String requestedAction, String deviceId) {
		String marketingInfoDescription =  String.format("%s%s%s%s%s%s", gameId, userId, gameEventName, marketingValue, requestedAction, deviceId);
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(marketingInfoDescription.getBytes());
			byte[] digest = md.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// For a Byte argument, %X formats negative values as unsigned, so -1 becomes "FF"
				// and 5 becomes "05". Each of the 16 bytes adds exactly two characters.
				hexString.append(String.format("%02X",(digest[i])));
			}
			return  hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			throw Common.propagate(e);
		}
	}

	/**
	 * Builds a "p_eng" record with st1 "DPS" or "PPS", st2 "UPDATE", st3 the PPS app name, the
	 * value as "v" and the value type as "l". A null userID is replaced with the current user when
	 * the message is handled.
	 */
	@Override
	public void internal_updatePSValue(String userID, boolean isDeviceValue, String name, String campaign, String valueType, String value, String su, String gcsUser) {
		String type = isDeviceValue ? "DPS" : "PPS";
		try {
			JSONStringer json = beginJsonEvent("p_eng", name, type, "UPDATE", mPPSAppName, value, valueType, null, LOG_EVENT_SOURCE_SDK);
			String reqID;
			// Without a GCS user, the request ID is also reported to the callback through
			// recordAnalyticsRequest. With one, it is only computed and stored in the record.
			if (TextUtils.isEmpty(gcsUser)) {
				reqID = createReqIdAndForwardToGCS(type, userID, name, campaign, valueType,  value, su);
			} else {
				reqID = createReqId(type, userID, name, valueType, value);
			}
			putIfNotEmpty(json, "su", su);
			putIfNotEmpty(json, "c", campaign);
			putIfNotEmpty(json, "req_id", reqID);
			// sanity check will happen on worker thread along with all other property updates
			sendMessage(obtainMessage(MESSAGE_PPS_UPDATE_VALUE, new PSValueUpdate(json, userID, isDeviceValue)));
		} catch (JSONException e) {
			throw propagate(e);
		}
	}

	/**
	 * withIdentifier must not be null. The user falls back to mut_userId as read on the caller's
	 * thread, so the handler uses args.userID directly, and an empty result makes the update fail
	 * its check.
	 */
	@Override
	public void internal_pinpointAttribute(String withIdentifier, String marketingValue, String gluUserIdentifier, Map<String, Object> jsonDataDict) {
		try {
			String userIdentifier = !TextUtils.isEmpty(gluUserIdentifier) ? gluUserIdentifier : mut_userId;
			// Only the exact identifier "event" gives type "mkt_event", which has no extra fields
			// entry. Every other identifier gives "mkt", which has one.
			String type = withIdentifier.equals("event") ? "mkt_event" : "mkt";
			JSONStringer json = beginJsonEvent(type, withIdentifier,
					"MKT", "UPDATE", mPPSAppName, marketingValue, "string", jsonDataDict, LOG_EVENT_SOURCE_SDK);
			// The hash gets "string" in its marketingValue position and the value in its
			// requestedAction position. It includes both the user ID and the device ID, unlike
			// createReqId.
			String reqID = buildMarketingHash(getAnalyticsApplicationName(), userIdentifier, withIdentifier, "string", marketingValue, getAnalyticsDeviceIdentifier());
			putIfNotEmpty(json, "su", "upsert");
			putIfNotEmpty(json, "req_id", reqID);
			// sanity check will happen on worker thread along with all other property updates
			sendMessage(obtainMessage(MESSAGE_LOG_EVT_PINPOINT, new PSValueUpdate(json, userIdentifier, false)));
		} catch (JSONException e) {
			throw propagate(e);
		}
	}

	/**
	 * This is one-way: nothing in this class sets the flag back. Afterwards getCustomProperties
	 * reports internal targeted ads as false, and setCustomProperties ignores that key.
	 */
	@Override
	public void shortcircuitEATargetedMarketingOff()
	{
		mShortcircuitEATargetedMarketing = true;
	}

	/**
	 * Goes through setCustomProperties, so it gets the same storage write, DPS record, privacy
	 * event and change callback as any caller setting the key directly.
	 */
	@Override
	public void setEATargetedMarketing(boolean doInternalMatch)
	{
		HashMap<String,Object> internalMatch = new HashMap<>();
		internalMatch.put(KEY_INTERNAL_TARGETED_ADS,doInternalMatch);
		setCustomProperties(internalMatch);
	}

	/**
	 * For example, PPS with user "u1" hashes the app name, "u1", the property name, the value
	 * type, the value and "". DPS hashes "" in place of the user and the current device ID at the
	 * end. A null device ID prints as "null".
	 */
	private String createReqId(String destination, String userID, String action, String valueType, String value) {
		// the user ID is only part of the hash for PPS, the device ID only for DPS
		String hashUserID = destination.equals("PPS") ? userID : "";
		String hashDeviceID = !destination.equals("PPS") ? getAnalyticsDeviceIdentifier() : "";
		return buildMarketingHash(getAnalyticsApplicationName(), hashUserID,action,valueType,value,hashDeviceID);
	}

	/**
	 * Calls mCallback, so init must have run before any PPS update that takes this path.
	 */
	private String createReqIdAndForwardToGCS(String destination, String userID, String action, String campaign, String valueType, String value, String su) {
		String actualID =  createReqId(destination, userID, action, valueType, value);
		mCallback.recordAnalyticsRequest(destination, action, campaign, valueType, value, su, actualID);
		return actualID;
	}

	/**
	 * synced travels in arg1 as 1 or 0. The map carries the two strings to the looper, where an
	 * empty revID is rejected.
	 */
	@Override
	public void internal_setRevID(String revID, String platform, boolean synced) {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("revid", revID);
		m.put("initialPlatform", platform);
		sendMessage(obtainMessage(MESSAGE_SET_REVID, synced ? 1 : 0, 0, m));
	}

	/**
	 * The value becomes whole cents through Conversion.usdToCents. Both the analytics mtu event
	 * and the optional PPS-stream copy use the same possibly-null value.
	 */
	@Override
	public void internal_trackRevenueInUsd(double v_usd, String n, String service, String id, Map<String, ?> jsonData) {
		Long v_cents = Conversion.usdToCents(v_usd);

		// value is left out of the mtu event when "ft" is 1
		Long v_for_mtu = v_cents;
		// The test compares with Integer 1, so it only matches a value that equals Integer 1; a
		// Long 1L does not.
		if (jsonData!=null && jsonData.containsKey("ft") && jsonData.get("ft").equals(1)) {
			v_for_mtu = null;
		}
		sendMessage(obtainMessage(MESSAGE_LOG_MTU_EVENT, beginJsonEvent("mtu", null, n, service, id, v_for_mtu, null, jsonData, LOG_EVENT_SOURCE_SDK)));

		if (!mSendPenguinMTU) {
			return;
		}

		// Works on a copy, so adding "game_id" leaves the caller's jsonData unchanged.
		Map<String, Object> m = CollectionUtil.createMap();
		CollectionUtil.putAll(m, jsonData);
		m.put("game_id", mPPSAppName);

		sendMessage(obtainMessage(MESSAGE_LOG_MTU_EVENT_TO_PENGUIN, beginJsonEvent("mtu", null, n, service, id, v_for_mtu, null, m, LOG_EVENT_SOURCE_SDK)));
	}

	/**
	 * When mUnityVersion is set, "unity_ver" is written into the caller's extraFields map, so that
	 * map must be non-null and mutable in that case.
	 */
	@Override
	public void internal_perfEvent(String n, String st1, String st2, String st3, String serviceRegion, Map<String, Object> extraFields) {
		if (!TextUtils.isEmpty(mUnityVersion)) {
			// The field exists (currently) on perf events but not on other events.
			extraFields.put("unity_ver", mUnityVersion);
		}
		sendMessage(obtainMessage(MESSAGE_PERFORMANCE_EVENT, beginJsonEvent("perf", n, st1, st2, st3,  null /*valueDouble*/, null /*valueLong*/, extraFields, LOG_EVENT_SOURCE_SDK)));
	}

	/**
	 * Takes effect on the looper, so events queued before this call are still closed with the
	 * previous user ID.
	 */
	@Override
	public void setUserIdentifier(String userIdentifier) {
		mLog.i(
				"ID.USER.SET",
				"userID", userIdentifier
		);

		sendMessage(obtainMessage(MESSAGE_SET_USER_ID, userIdentifier));
	}

	/**
	 * Runs on the caller's thread. Usage sharing is handled before internal targeted ads, so the
	 * short-circuit return never skips it.
	 */
	@Override
	public void setCustomProperties(Map<String, Object> properties) {
		if (null == properties) {
			return;
		}
		if (properties.containsKey(KEY_USAGE_SHARING)) {
			// The new flag applies at once to later logEvent calls. The PRIVACY event goes through
			// internal_logEvent, so it is sent even when sharing has just been turned off.
			mUsageSharing = ConfigUtil.getBoolean(properties, KEY_USAGE_SHARING,true);
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putBoolean(KEY_USAGE_SHARING, mUsageSharing);
			editor.apply();
			String mode = (mUsageSharing == true) ? "USAGE_SHARING_ENABLED" : "USAGE_SHARING_DISABLED";
			internal_logEvent(null /* auto-assign */, "PRIVACY", mode, null,null,null,null);
		}
		if (properties.containsKey(KEY_INTERNAL_TARGETED_ADS) ) {
			if (mShortcircuitEATargetedMarketing) {
				return;
			}
			// Reads the old stored state before the new value is written, because the comparison
			// below needs it.
			boolean wasPresent = mSharedPrefs.contains(KEY_INTERNAL_TARGETED_ADS);
			boolean oldInternalTargetedAds = mSharedPrefs.getBoolean(KEY_INTERNAL_TARGETED_ADS, true);
			mInternalTargetedAds = ConfigUtil.getBoolean(properties, KEY_INTERNAL_TARGETED_ADS,true);
			// The value is saved, and its record is built and forwarded on the caller's thread,
			// then checked and written to the PPS stream on the looper thread like every other
			// PPS record.
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putBoolean(KEY_INTERNAL_TARGETED_ADS, mInternalTargetedAds);
			editor.apply();

			// set internal match using same method as ALL other PSValue updates (this sanity checks)
			JSONStringer json = beginUpdatePSValue(true, KEY_INTERNAL_TARGETED_ADS, null, "bool", mInternalTargetedAds ? "true" : "false", "upsert");
			sendMessage(obtainMessage(MESSAGE_PPS_UPDATE_VALUE, new PSValueUpdate(json, null, true)));

			String goMode = (mInternalTargetedAds == true) ? "INTERNAL_TARGETED_ADS_ENABLED"  : "INTERNAL_TARGETED_ADS_DISABLED";
			internal_logEvent(null /* auto-assign */, "PRIVACY", goMode, null,null,null,null);


			// The callback fires only when a stored value existed and changed. For example, stored
			// true and set false calls internalTargetedAdsChanged(false), while a first-ever set
			// to false calls nothing.
			if (wasPresent && (oldInternalTargetedAds != mInternalTargetedAds))
			{
				mCallback.internalTargetedAdsChanged(mInternalTargetedAds);
			}
		}
	}

	@Override
	public Map<String,Object> getCustomProperties() {
		// note Default is true!
		boolean internalTargetedAds = mSharedPrefs.getBoolean(KEY_INTERNAL_TARGETED_ADS, true);
		boolean usageSharingFlag = mSharedPrefs.getBoolean(KEY_USAGE_SHARING, true);
		// Values are read from storage rather than from the fields. The short-circuit forces
		// internal targeted ads to false whatever is stored.
		if (mShortcircuitEATargetedMarketing ) {
			internalTargetedAds = false;
		}

		HashMap<String,Object> returnValue = new HashMap<>();
		returnValue.put(KEY_USAGE_SHARING,usageSharingFlag);
		returnValue.put(KEY_INTERNAL_TARGETED_ADS,internalTargetedAds);

		return returnValue;
	}

	/**
	 * Returns null before app start when no usable stored ID existed. Otherwise it returns the
	 * constructor's stored value or the one resolved at start.
	 */
	@Override
	public String getAnalyticsDeviceIdentifier() {
		return mDeviceId.get();
	}

	@Override
	public String getAnalyticsApplicationName() {
		return mAppName;
	}

	@Override
	public String getAnalyticsEnvironment() {
		return mEnvironment;
	}

	/**
	 * Returns the revenue ID, or null when no revenue ID has been set.
	 */
	@Override
	public String getRevenueIdentifier() {
		RevIDInfo revIDInfo = mRevID.get();
		return revIDInfo != null ? revIDInfo.id : null;
	}

	@Override
	public String getSessionIdentifier() {
		return mSessionID.get();
	}


	/**
	 * Dispatches on what. Each branch runs on the looper thread, one message at a time, so the
	 * branches never overlap one another.
	 */
	@Override
	public void handleMessage(Message m) {
		if (m.what == MESSAGE_START_SESSION) {
			mLog.i("GLUANALYTICS.MESSAGE_START_SESSION");

			Task<AppSetIdInfo> appSetIdInfoTask = AppSet.getClient(mApplicationContext).getAppSetIdInfo();
			// arg1 is copied into a local because the Message is recycled once handleMessage
			// returns, and the listener runs later.
			final int realArg1 = m.arg1;
			appSetIdInfoTask.addOnCompleteListener(new OnCompleteListener<AppSetIdInfo>() {
				@Override
				public void onComplete(Task<AppSetIdInfo> task) {
					if (task.isSuccessful()) {
						mAppSetId = task.getResult().getId();
					} else {
						Exception e = task.getException();
						mLog.i("GLUANALYTICS.MESSAGE_START_SESSION.ERROR",
								"e", e.getMessage()
						);
						// A failed lookup still continues the start with no app set ID.
						// getDeviceId then skips that source.
						mAppSetId = null;
					}

					// the real session start waits for the AppSetId lookup
					sendMessageAtFrontOfQueue(
							obtainMessage(MESSAGE_START_SESSION_REAL, realArg1, 0));
				}
			});

		} else if (m.what == MESSAGE_START_SESSION_REAL) {
			mLog.i(
							"GLUANALYTICS.MESSAGE_START_SESSION_REAL"
			);
			// The session ID is cleared until the next poll answer arrives, so events in between
			// carry no "sess_id". Clearing the stop flag ends the per-event flushing.
			mut_appForeground = true;
			mSessionID.set(null);
			mSessionStopCalled.set(false);

			// Only the init path resolves the IDs, logs the install, cpu and app start data, and
			// pushes PPS and DPS values.
			if (m.arg1 == ARG1_APP_START) {
				mLog.i(
								"GLUANALYTICS.appStart"
				);

				AnalyticsData.AdvertisingIdInfo adIdInfo = GoogleAdvertisingIDUtil.getAdvertisingIdInfo(mApplicationContext);
				// if adIdInfo is null there is no advertising ID
				if (null != adIdInfo) {
					mGoogleAdvertisingId = upperCase(adIdInfo.advertisingId);
					mAdTrackingLimited = adIdInfo.adTrackingLimited;
				}
				mAndroidId = upperCase(AnalyticsData.getAndroidId(mApplicationContext));
				mIsAmazonDevice = false;
				// Amazon devices expose their advertising settings as secure settings
				try {
					ContentResolver cR = mApplicationContext.getContentResolver();
					// getInt throws SettingNotFoundException when the setting is missing, which
					// marks the device as not mIsAmazonDevice. The ID is read only after getInt
					// succeeded.
					mAmazonLimitAdTracking = Settings.Secure.getInt(cR, "limit_ad_tracking") != 0;
					mAmazonAdvertisingId = Settings.Secure.getString(cR, "advertising_id");
					mIsAmazonDevice = true;
				} catch (Settings.SettingNotFoundException e) {
					mIsAmazonDevice = false;
					mAmazonAdvertisingId = null;
					mAmazonLimitAdTracking = false;
				}
				// A new UUID is generated on each start but used only when there is no verified
				// stored ID and none of the other IDs is usable. A chosen UUID is then stored and
				// reused.
				DeviceIdInfo deviceIdInfo = getDeviceId(mSharedPrefs, mGoogleAdvertisingId, mAndroidId, mAppSetId, mAmazonAdvertisingId, UUID.randomUUID().toString());

				mDeviceId.set(deviceIdInfo.deviceId);
				if (mPerformance != null) {
					mPerformance.internal_LogLaunchOverhead();
				}
				RevIDInfo revIDInfo = null;
				// With revenue IDs disabled, revIDInfo stays null and onInit, onUserIdChanged and
				// the log all get a null revenue ID.
				if (mRevIDEnabled) {
					revIDInfo = getRevID(mSharedPrefs, deviceIdInfo.deviceId, mAndroidId);
					mRevID.set(revIDInfo);
				}

				mLog.i(
								"LIFECYCLE.INIT.ID",
								"s", deviceIdInfo.deviceId,
								"source", deviceIdInfo.source,
								"revID", (null != revIDInfo ? revIDInfo.id : null),
								"synced", (null != revIDInfo && revIDInfo.synced),
								"gaid", mGoogleAdvertisingId,
								"androidID", mAndroidId,
								"appSetId", mAppSetId
				);


				// Sends the same device ID, source, revenue ID and device IDs that were just
				// logged. This happens before any app start event is written.
				mCallback.onInit(
						deviceIdInfo.deviceId, deviceIdInfo.source,
						(null != revIDInfo ? revIDInfo.id : null),
						mGoogleAdvertisingId, mAndroidId, mAppSetId
				);
				unsync_doAppStart();

				// true is passed on every app start, so the device properties are sent again each
				// start, not only after install.
				unsync_logDefaultSegmentationValues(mut_userId, mRuntimeConfig, true);

				// Called on every app start even if the user did not change, so the callback
				// always learns the starting user and revenue ID.
				String revID = null != revIDInfo ? revIDInfo.id : null;
				mCallback.onUserIdChanged(mut_userId, revID);
				sendDataToCacheService();
			}

			// getDeviceBootTimeSec fills the two-element array. With tomography off, all three
			// values stay null and their keys are left out of SESSION_START.
			Long deviceBootTimeSec = null;
			Long[] realtimes = new Long[2];

			if (mTomographyEnabled) {
				deviceBootTimeSec = AnalyticsData.getDeviceBootTimeSec(realtimes);
			}

			String connType = mNetworkReachability.getNetworkType();
			// On a resume these device fields keep the values from app start. Before any app start
			// they are null and are skipped.
			Map<String, Object> sessionStartParams = buildSessionStartData(mAndroidId, mGoogleAdvertisingId, mAppSetId, mIsAmazonDevice, mAmazonLimitAdTracking,  mAdTrackingLimited, connType,
					deviceBootTimeSec, realtimes[0], realtimes[1]);
			// The order is SESSION_START, then a heartbeat that logs "pgr", schedules the next one
			// and flushes, then a session ID request that schedules the next poll.
			unsync_doLogEvent("evt", "SESSION_START", "APP", "SESSION_START", null, null, null, sessionStartParams);
			unsync_heartbeat();
			unsync_sessionIDStart(getAnalyticsDeviceIdentifier());
		} else if (m.what == MESSAGE_STOP_SESSION) {
			unsync_doStopSession();
			unsync_flushNow();
			mSessionStopCalled.set(true);
			mSessionID.set(null);
			// This request runs with discardResults true, so its answer never sets a session ID
			// after the stop.
			unsync_sessionID(getAnalyticsDeviceIdentifier(), true);
			mut_appForeground = false;
		} else if (m.what == MESSAGE_LOG_EVT_EVENT) {
			JSONStringer json = (JSONStringer) m.obj;
			unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, json);
			// After a stop there is no heartbeat flush, so each event is flushed as soon as it is
			// saved.
			if (mSessionStopCalled.get() == true) {
				unsync_flushNow();
			}
		} else if (m.what == MESSAGE_LOG_EVT_EVENT_WITH_GCS_USER) {
			LogEventWithGCSUser args = (LogEventWithGCSUser) m.obj;
			if (args != null) {
				unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, args.json, args.userID);
				if (mSessionStopCalled.get() == true) {
					unsync_flushNow();
				}
			}
		} else if (m.what == MESSAGE_PPS_UPDATE_VALUE) {
			PSValueUpdate args = (PSValueUpdate) m.obj;
			// the userID argument overrides the current userID. if it's null or empty, the current userID is used
			String userID = !TextUtils.isEmpty(args.userID) ? args.userID : mut_userId;
			if (!unsync_assertCanUpdatePSValue(userID, args.isDeviceValue, args.json)) {
				return;
			}
			unsync_endJsonEventAndLog(mPPSRecordStream, mPPSStreamName, args.json, userID);
			// Only the PPS stream is flushed, right after each accepted update.
			mPPSRecordStream.flush();
		} else if (m.what == MESSAGE_LOG_MTU_EVENT) {
			JSONStringer json = (JSONStringer) m.obj;
			unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, json);
			// mtu events are flushed right away
			unsync_flushNow();
		} else if (m.what == MESSAGE_LOG_MTU_EVENT_TO_PENGUIN) {
			// the same mtu event, saved to the PPS stream
			JSONStringer json = (JSONStringer) m.obj;
			try {
				// Closed with the current mut_userId and saved directly, with no PPS validity
				// check. A JSONException is rethrown through propagate.
				unsync_endJsonEvent(json, mut_userId);
				mPPSRecordStream.saveRecord(mPPSStreamName, json.toString());
				mPPSRecordStream.flush();
			} catch (JSONException e) {
				throw propagate(e);
			}
		} else if (m.what == MESSAGE_DESTROY) {
			// The heartbeat and the session ID poll end with the SDK.
			removeMessages(MESSAGE_HEARTBEAT);
			removeMessages(MESSAGE_SESSION_ID);
			// Called on the looper after the cancels, so the callback's onDestroy follows every
			// message queued before destroy.
			mCallback.onDestroy();
		} else if (m.what == MESSAGE_HEARTBEAT) {
			unsync_heartbeat();
		} else if (m.what == MESSAGE_SESSION_ID) {
			unsync_sessionIDStart(getAnalyticsDeviceIdentifier());
		} else if (m.what == MESSAGE_SET_SESSION_ID) {
			// Answers that arrive while the app is in the background are dropped.
			if (mut_appForeground) {
				String value = (String) m.obj;
				String oldSessionID = mSessionID.getAndSet(value);
				if (false == TextUtils.equals(value, oldSessionID)) {
					mLog.i(
									"ID.SESSION.SET",
									"sessionID", value
					);

					mCallback.onUpdateSessionId();
					sendDataToCacheService();
				}
				// For example, answers "A", "A", "B" raise the session count by 2. Repeats of the
				// stored last ID are not counted.
				String lastValue = readLastSessionID(mSharedPrefs);
				if (false == TextUtils.equals(value, lastValue)) {
					writeLastSessionID(mSharedPrefs,value);
					long sessionCount = readSessionCount(mSharedPrefs);
					writeSessionCount(mSharedPrefs,sessionCount + 1);
				}
			}
		} else if (m.what == MESSAGE_SET_REVID) {
			// The map is always the two-key map built in internal_setRevID.
			Map<String, String> revIDData = (Map<String, String>) m.obj;
			String revID = revIDData.get("revid");
			String platform = revIDData.get("initialPlatform");
			boolean synced = m.arg1 != 0;

			// an empty revID is rejected
			if (TextUtils.isEmpty(revID)) {
				mLog.e("ID.REVID.ERROR", "e", "revID can't be empty");
				return;
			}

			RevIDInfo newRevIDInfo = new RevIDInfo(revID, synced);

			// The new pair replaces the old one even when the ID is unchanged, so the synced flag
			// in memory always follows the last call. Only a changed ID is stored, logged and
			// pushed to the cache.
			RevIDInfo oldRevIDInfo = mRevID.getAndSet(newRevIDInfo);
			if (false == TextUtils.equals(revID, oldRevIDInfo.id)) {
				sendDataToCacheService();

				writeRevID(mSharedPrefs, revID, synced, mAndroidId);

				mLog.i(
								"ID.REVID.SET",
								"revID", revID,
								"synced", synced
				);

				// For example, with a limit of 3, a session count of 2 or 3 is orphan-eligible and
				// a count of 4 is not.
				boolean isSessionOrphan = readSessionCount(mSharedPrefs) <= mSessionLimitOrphanEvent ? true : false;

				// The orphan event needs all of these: a non-empty old ID that was unsynced, a new
				// ID that is synced, and an early session. For example, an old unsynced "A_100"
				// replaced by a synced "B" in session 1 logs "A_100".
				if (!TextUtils.isEmpty(oldRevIDInfo.id) && !oldRevIDInfo.synced && newRevIDInfo.synced && isSessionOrphan) {
					mLog.i(
									"ID.REVID.ORPHAN",
									"revID", revID,
									"oldRevID", oldRevIDInfo.id
					);

					revIDData = new HashMap<String, String>();
					revIDData.put("revid", oldRevIDInfo.id); // NOTE: the orphaned old value is reported
					revIDData.put("initialPlatform", platform);
					unsync_doLogEvent("evt", null, "SDK", "ORPHAN_REVID", null, null, null, revIDData);
				}
			}
		} else if (m.what == MESSAGE_LOG_CPU_EVENT) {
			Map<String, Object> jsonData = (Map<String, Object>) m.obj;
			// Written to the analytics stream with st1 "SDK" and flushed right away, along with
			// the PPS stream.
			unsync_doLogEvent("cpu", null, "SDK", null, null, null, null, jsonData);
			unsync_flushNow(); // always immediate
		} else if (m.what == MESSAGE_PERFORMANCE_EVENT) {
			JSONStringer json = (JSONStringer) m.obj;
			unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, json);
			unsync_flushNow();
		} else if (m.what == MESSAGE_SET_USER_ID) {
			String oldUserID = mut_userId;
			String newUserID = (String) m.obj;
			mut_userId = newUserID;

			// Only a real change calls back, re-sends the user PPS values (no device values, since
			// the last argument is false) and updates the cache.
			if (false == TextUtils.equals(newUserID, oldUserID)) {
				mCallback.onUserIdChanged(mut_userId, getRevenueIdentifier());
				unsync_logDefaultSegmentationValues(mut_userId, mRuntimeConfig, false);
				sendDataToCacheService();
			}
		} else if (m.what == MESSAGE_LOG_EVT_PINPOINT) {
			PSValueUpdate args = (PSValueUpdate) m.obj;
			// args.userID already fell back to mut_userId in internal_pinpointAttribute, so an
			// empty user here fails the check.
			if (!unsync_assertCanUpdatePSValue(args.userID, args.isDeviceValue, args.json)) {
				return;
			}
			unsync_endJsonEventAndLog(mPPSRecordStream, mPPSStreamName, args.json, args.userID);
			mPPSRecordStream.flush();
		} else {
			// The message is dropped after being logged.
			mLog.e(
							"ASYNC.MESSAGE.ERROR",
							"m", "Unknown message",
							"v", m.what
			);
		}
	}


	// --------------------------------------
	// -- General Private static methods ----
	// --------------------------------------

	private static String[] flatten(Map<String, String> map) {
		// Produces [k0, v0, k1, v1, …] in the map's iteration order, and beginJsonEvent reads it
		// two at a time. For example, {env=prod} gives [env, prod].
		String[] pairs = new String[map.size() * 2];
		int i = 0;
		for (Map.Entry<String, String> entry : map.entrySet()) {
			pairs[i++] = entry.getKey();
			pairs[i++] = entry.getValue();
		}
		return pairs;
	}

	/**
	 * Locale.ENGLISH keeps the result the same whatever the device locale is. Null stays null.
	 */
	private static String upperCase(String value) {
		return (null != value) ? value.toUpperCase(Locale.ENGLISH) : null;
	}

	// --------------------------------------
	// -- Android ID Stuff
	// --------------------------------------
	private static DeviceIdInfo getDeviceId(
			SharedPreferences sp,
			String googleAdvertisingID,
			String androidID,
			String appSetId,
			String amazonId,
			String fallbackUUID) {
		// a verified stored ID wins over everything else
		String deviceID = readAnalyticsDeviceIdentifier(sp, androidID);
		// The stored ID is checked against the current Android ID, so if the Android ID has
		// changed the check fails and a fresh ID is chosen below.
		if (!isEmptyDeviceId(deviceID)) {
			return new DeviceIdInfo(upperCase(deviceID), "sharedPreferences");
		}
		// The priority is the advertising ID, then "AMID-" plus the secure-settings ID, then
		// "ASID-" plus the app set ID, then the Android ID, then "UUID-" plus the fallback. For
		// example, with only an app set ID "ab1", the result is "ASID-AB1" from "appSetId".
		String source;
		if (!isEmptyDeviceId(googleAdvertisingID)) {
			deviceID = googleAdvertisingID;
			source = "googleAdvertisingID";
		} else if (!isEmptyDeviceId(amazonId)) {
			deviceID = "AMID-" + amazonId;
			source = "amazonId";
		} else if (!isEmptyDeviceId(appSetId)) {
			deviceID = "ASID-" + appSetId;
			source = "appSetId";
		} else if (!isEmptyDeviceId(androidID)) {
			deviceID = androidID;
			source = "androidID";
		} else if (!isEmptyDeviceId(fallbackUUID)) {
			deviceID = "UUID-" + fallbackUUID;
			source = "uuid";
		} else {
			deviceID = null;
			source = "none";
		}
		// Upper-casing happens before storing, so the stored ID and its checksum match the
		// returned ID.
		deviceID = upperCase(deviceID);

		// Cache for later
		writeAnalyticsDeviceIdentifier(sp, deviceID, androidID);

		return new DeviceIdInfo(deviceID, source);
	}


	// ----[ begin helpers ]----
	private static RevIDInfo getRevID(SharedPreferences sp, String deviceID, String androidID) {
		// A verified stored revenue ID is reused. Otherwise a new unsynced one is made and stored.
		// For example, device "ABC" at second 1000 gives "ABC_1000".
		RevIDInfo revIDInfo = readRevID(sp, androidID);
		if (null == revIDInfo || TextUtils.isEmpty(revIDInfo.id)) {
			String id = String.format(Locale.ENGLISH, "%s_%d", deviceID, timestampSec());
			revIDInfo = new RevIDInfo(id, false);
			writeRevID(sp, revIDInfo.id, revIDInfo.synced, androidID);
		}
		return revIDInfo;
	}

	private static boolean isEmptyDeviceId(String deviceID) {
		// All '-' and '0' characters are removed before the length check. For example, "" and
		// "0-00" count as empty, while "0A" does not.
		return deviceID == null || deviceID.replaceAll("[-0]", "").length() == 0;
	}

	private static String analyticsDeviceIdentifierVerifyString(
			String deviceID,
			String androidID) {
		// Adding the Android ID ties the checksum to this device's Android ID. A null Android ID
		// adds nothing.
		return deviceID + (null != androidID ? androidID : "");
	}

	private static String readAnalyticsDeviceIdentifier(SharedPreferences sp, String androidID) {
		// Returns null if either key is missing or the checksum does not match. The match ignores
		// case.
		String deviceID = sp.getString(SPKEY_DEVICE_ID, null);
		String deviceIDCheck = sp.getString(SPKEY_DEVICE_ID_CHECKSUM, null);
		if (deviceID == null || deviceIDCheck == null) {
			return null;
		}
		if (!hmacSHA256(analyticsDeviceIdentifierVerifyString(deviceID, androidID), PWD_CRYPTO_CHECKSUM).equalsIgnoreCase(deviceIDCheck)) {
			// checksum mismatch
			return null;
		}
		return deviceID;
	}

	private static void writeAnalyticsDeviceIdentifier(SharedPreferences sp, String deviceID, String androidID) {
		SharedPreferences.Editor editor = sp.edit();
		// A null ID removes both keys instead of storing a checksum of "null".
		if (deviceID == null) {
			editor.remove(SPKEY_DEVICE_ID)
					.remove(SPKEY_DEVICE_ID_CHECKSUM);
		} else {
			String deviceIDCheck = hmacSHA256(analyticsDeviceIdentifierVerifyString(deviceID, androidID), PWD_CRYPTO_CHECKSUM);
			editor.putString(SPKEY_DEVICE_ID, deviceID)
					.putString(SPKEY_DEVICE_ID_CHECKSUM, deviceIDCheck);
		}
		editor.apply();
	}

	private static String revIDVerifyString(String revID, boolean synced, String androidID) {
		// The synced flag prints as "true" or "false". For example, "R_1", false and "AID" give
		// "R_1-false-AID".
		return String.format("%s-%s-%s", revID, synced, null != androidID ? androidID : "");
	}

	private static RevIDInfo readRevID(SharedPreferences sp, String androidID) {
		String revID = sp.getString(SPKEY_REVID, null);
		// A missing flag reads as false. The checksum covers it, so it cannot be changed alone
		// without failing the check.
		boolean synced = sp.getBoolean(SPKEY_REVID_SYNCED, false);
		String revIDCheck = sp.getString(SPKEY_REVID_CHECKSUM, null);
		if (revID == null || revIDCheck == null) {
			return null;
		}
		if (!hmacSHA256(revIDVerifyString(revID, synced, androidID), PWD_CRYPTO_CHECKSUM).equalsIgnoreCase(revIDCheck)) {
			// checksum mismatch
			return null;
		}
		return new RevIDInfo(revID, synced);
	}

	private static void writeRevID(SharedPreferences sp, String revID, boolean synced, String androidID) {
		SharedPreferences.Editor editor = sp.edit();
		// A null ID removes all three keys together.
		if (revID == null) {
			editor
					.remove(SPKEY_REVID)
					.remove(SPKEY_REVID_CHECKSUM)
					.remove(SPKEY_REVID_SYNCED);
		} else {
			String revIDCheck = hmacSHA256(revIDVerifyString(revID, synced, androidID), PWD_CRYPTO_CHECKSUM);
			editor
					.putString(SPKEY_REVID, revID)
					.putBoolean(SPKEY_REVID_SYNCED, synced)
					.putString(SPKEY_REVID_CHECKSUM, revIDCheck);
		}
		editor.apply();
	}

	private static void writeSessionCount(SharedPreferences sp, long sessionCount) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(SPKEY_SESSION_COUNT,sessionCount);
		editor.apply();
	}

	public static long readSessionCount(SharedPreferences sp) {
		// Returns 0 until the first new session ID is counted.
		return sp.getLong(SPKEY_SESSION_COUNT, 0);
	}


	public static void writeLastSessionID(SharedPreferences sp, String sessionToRecordAsPrev) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(SPKEY_SESSION_ID,sessionToRecordAsPrev);
		editor.apply();
	}

	public static String readLastSessionID(SharedPreferences sp) {
		// A missing value reads as "", so the first non-empty session ID always differs from it
		// and is counted.
		return sp.getString(SPKEY_SESSION_ID, "");
	}

	private static String hmacSHA256(String data, String password) {
		// Uses UTF-8 explicitly, so checksums match across devices whatever their default charset
		// is.
		byte[] pwBytes = password.getBytes(Charset.forName("UTF-8"));
		byte[] dataBytes = data.getBytes(Charset.forName("UTF-8"));
		byte[] result = new byte[32];
		try {
			Crypto.hmacSHA256(dataBytes, 0, dataBytes.length, pwBytes, result, 0);
		} catch (InvalidKeyException | NoSuchAlgorithmException | ShortBufferException e) {
			throw propagate(e);
		} finally {
			// Both byte arrays are zeroed after use, even when the HMAC call throws.
			Arrays.fill(pwBytes, (byte) '\0');
			Arrays.fill(dataBytes, (byte) '\0');
		}
		// The 32-byte result is printed by Common.printBytes and upper-cased. The read methods
		// compare without regard to case.
		return upperCase(Common.printBytes(result, 0, result.length));
	}

	private static Map<String, String[]> buildExtraFields(
			String appName, String env,
			String gameVer,
			String carrier, String deviceModel,
			Map<String, Object> runtimeConfig) {
		// The five types apa, evt, mtu, pgr and perf share one list: SDK version, app version,
		// game version, version code, app name and env. Empty values are skipped.
		Map<String, String> jdExtra = CollectionUtil.createMap();
		putIfNotEmpty(jdExtra, "kt_v", ConfigUtil.getString(runtimeConfig, "longSdkVersion"));
		putIfNotEmpty(jdExtra, "v_maj", ConfigUtil.getString(runtimeConfig, "applicationVersion"));
		putIfNotEmpty(jdExtra, "v_min", gameVer);
		putIfNotEmpty(jdExtra, "v_rev", ConfigUtil.getString(runtimeConfig, "applicationVersionCode"));
		putIfNotEmpty(jdExtra, "game_name", appName);
		putIfNotEmpty(jdExtra, "env", env);

		Map<String, String[]> m = CollectionUtil.createMap();
		// flatten is called once per type, so each type gets its own array.
		for (String type : new String[]{"apa", "evt", "mtu", "pgr", "perf"}) {
			m.put(type, flatten(jdExtra));
		}

		// Works on a copy, so the device fields added for "cpu" do not reach the five types above.
		jdExtra = CollectionUtil.shallowClone(jdExtra);
		putIfNotEmpty(jdExtra, "os", ConfigUtil.getString(runtimeConfig, "osVersion"));
		putIfNotEmpty(jdExtra, "d", ConfigUtil.getString(runtimeConfig, "deviceModel"));
		putIfNotEmpty(jdExtra, "m", ConfigUtil.getString(runtimeConfig, "deviceManufacturer"));
		putIfNotEmpty(jdExtra, "c", ConfigUtil.getString(runtimeConfig, "carrierName"));
		m.put("cpu", flatten(jdExtra));

		// p_eng, glu_id and mkt share one array built from the carrier and deviceModel arguments
		// plus the app name and env. Types with no entry, such as "mkt_event", get no extra
		// fields.
		jdExtra = CollectionUtil.createMap();
		putIfNotEmpty(jdExtra, "os", carrier);
		putIfNotEmpty(jdExtra, "game_name", appName);
		putIfNotEmpty(jdExtra, "env", env);
		putIfNotEmpty(jdExtra, "tu", deviceModel);
		String[] jdExtraFlat = flatten(jdExtra);
		m.put("p_eng", jdExtraFlat);
		m.put("glu_id", jdExtraFlat);
		m.put("mkt", jdExtraFlat);
		return m;
	}


	private static Map<String, Object> buildPartialCpuData(Map<String, Object> runtimeConfig) {
		// Fixed device data for "cpu" events. The GPU vendor, GPU name and core count are added
		// only when a tier exists and the tier is marked as a fallback.
		Map<String, Object> m = CollectionUtil.createMap();
		putIfNotEmpty(m, "p", ConfigUtil.getString(runtimeConfig, "deviceName"));
		Long tier = ConfigUtil.getNullableLong(runtimeConfig, "deviceTier", null);
		if (tier != null) {
			m.put("tier", tier);
			if (ConfigUtil.getBoolean(runtimeConfig, "deviceTierFallback")) {
				m.put("tierfb", 1);
				putIfNotEmpty(m, "gpuv", ConfigUtil.getString(runtimeConfig, "gpuDeviceVendor"));
				putIfNotEmpty(m, "gpur", ConfigUtil.getString(runtimeConfig, "gpuDeviceName"));
				putIfNotNull(m, "cores", ConfigUtil.getNullableLong(runtimeConfig, "cpuCoreCount", null));
			}
		}
		putIfNotEmpty(m, "ln", ConfigUtil.getString(runtimeConfig, "localeLanguageCode"));
		List<Object> supportedABIs = ConfigUtil.getList(runtimeConfig, "supportedABIs");
		if (null != supportedABIs) {
			// For example, ["arm64-v8a", "x86"] becomes "arm64-v8a,x86". An empty list gives ""
			// and the key is skipped.
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (Object val : supportedABIs) {
				if (!first) {
					sb.append(",");
				}
				sb.append(val.toString());
				first = false;
			}
			putIfNotEmpty(m, "abi", sb.toString());
		}
		return m;
	}

	private static Map<String, Object> buildSessionStartData(String androidID,
															 String IDFA,
															 String appSetId,
															 Boolean isAmazon,
															 Boolean amazonLAT,
															 Boolean googleLAT,
															 String connType,
															 Long deviceBootTimeS,
															 Long realtime,
															 Long monotonicRaw) {
		// Empty IDs are left out, so a device with no advertising ID sends no "idfa".
		Map<String, Object> m = CollectionUtil.createMap();
		putIfNotEmpty(m, "idfa", IDFA);
		putIfNotEmpty(m, "android_id", androidID);
		putIfNotEmpty(m, "app_set_id", appSetId);
		// A device whose secure settings held the values always sends opt_out as 1 or 0. Other
		// devices send opt_out 1 only when tracking is limited and send nothing otherwise.
		if (isAmazon) {
			m.put("opt_out", amazonLAT?1:0);
		} else {
			if (googleLAT != null && googleLAT == true) {
				m.put("opt_out", 1);
			}
		}
		putIfNotEmpty(m, "conn_type", connType);
		if (null != deviceBootTimeS) {
			m.put("deviceBootTimeSec", deviceBootTimeS);
		}
		if (null != realtime) {
			m.put("realtime", realtime);
		}
		if (null != monotonicRaw) {
			m.put("monotonicRaw", monotonicRaw);
		}
		return m;
	}

	// --------------------------------------
	// -- Private HTTP static methods
	// --------------------------------------
	private static long timestampSec() {
		// Whole seconds; the milliseconds are dropped, so 1999 ms gives 1.
		return System.currentTimeMillis() / 1000L;
	}

	private static String readBodyAsString(URLConnection conn) throws IOException {
		// Reads the whole response body into one string before the JSON is parsed.
		return IOUtils.toString(new BufferedInputStream(conn.getInputStream()));
	}

	private static void configureConnection(HttpsURLConnection conn) {
		// The TLS socket factory setup is applied first. Both the connect and read timeouts are 60
		// seconds.
		GluTLS12SocketFactory.fixTLSPre21(conn);
		conn.setUseCaches(false);
		conn.setAllowUserInteraction(false);
		conn.setConnectTimeout(60 * 1000);
		conn.setReadTimeout(60 * 1000);
	}

	private URL buildSessionIDURL(String deviceID) {
		// Each path segment is URL-encoded. For example, a device ID with a space sends it as "+".
		try {
			return new URL(String.format(
					"%s/v1/sessions/games/%s/devices/%s",
					mSessionIDBaseAddress,
					URLEncoder.encode(mPPSAppName, "UTF-8"),
					URLEncoder.encode(deviceID, "UTF-8")
			));
		} catch (UnsupportedEncodingException e) {
			throw propagate(e);
		} catch (MalformedURLException e) {
			throw propagate(e);
		}
	}

	private JSONStringer beginUpdatePSValue(boolean isDeviceValue, String name, String campaign, String valueType, String value, String su) {
		// The request ID is hashed with mut_userId and always forwarded to the callback. This runs
		// on the looper from unsync_doUpdatePSValue and on the caller's thread from
		// setCustomProperties.
		String type = isDeviceValue ? "DPS" : "PPS";
		try {
			JSONStringer json = beginJsonEvent("p_eng", name, type, "UPDATE", mPPSAppName, value, valueType, null, LOG_EVENT_SOURCE_SDK);
			putIfNotEmpty(json, "su", su);
			putIfNotEmpty(json, "c", campaign);
			// Calls mCallback, so init must have run before any device property update.
			putIfNotEmpty(json, "req_id", createReqIdAndForwardToGCS(type, mut_userId, name, campaign, valueType, value, su));
			return json;
		} catch (JSONException e) {
			throw propagate(e);
		}
	}

	private boolean unsync_assertCanUpdatePSValue(String userID, boolean isDeviceValue, JSONStringer json) {
		// A PPS update needs a user ID and a DPS update needs a device ID. A failure is logged
		// with the record's open JSON and returns false.
		if (!isDeviceValue) {
			if (TextUtils.isEmpty(userID)) {
				mLog.e(
								"PPS.UPDATE.ERROR",
								"m", "user ID is empty",
								"v", json.toString()
				);
				return false;
			}
		} else {
			String deviceID = getAnalyticsDeviceIdentifier();
			if (TextUtils.isEmpty(deviceID)) {
				mLog.e(
								"DPS.UPDATE.ERROR",
								"m", "s is empty",
								"v", json.toString()
				);
				return false;
			}
		}
		return true;
	}

	private void unsync_doUpdatePSValue(String userID, boolean isDeviceValue, String name, String campaign, String valueType, String value, String su) {
		// Saves the record but does not flush. unsync_logDefaultSegmentationValues flushes once
		// after all its updates.
		JSONStringer json = beginUpdatePSValue(isDeviceValue, name, campaign, valueType, value, su);
		if (!unsync_assertCanUpdatePSValue(userID, isDeviceValue, json)) {
			return;
		}
		unsync_endJsonEventAndLog(mPPSRecordStream, mPPSStreamName, json, userID);
	}

	private void unsync_doAppStart() {
		boolean appInstalled = false;
		try {
			// A stored value that is not a boolean makes getBoolean throw. It is logged and
			// treated as a fresh install, and the put below then overwrites it with true.
			appInstalled = mSharedPrefs.getBoolean(SPKEY_APP_INSTALLED, false);
		} catch (RuntimeException e) {
			mLog.e(
							"LIFECYCLE.INIT.ERROR",
							"m", "bad-boolean-property", "k", SPKEY_APP_INSTALLED, "e", e
			);
		}
		// first run after install
		if (!appInstalled) {
			// Logged once per install; the flag set below stops it on later starts.
			unsync_doLogEvent("apa", null, null, null, null, null, null, null);
			mSharedPrefs.edit().putBoolean(SPKEY_APP_INSTALLED, true).apply();
		}

		// Works on a copy, so the advertising IDs added here never enter mPartialCpuData.
		Map<String, Object> cpuData = CollectionUtil.shallowClone(mPartialCpuData);
		putIfNotEmpty(cpuData, "idfa", mGoogleAdvertisingId);
		putIfNotEmpty(cpuData, "android_id", mAndroidId);
		putIfNotEmpty(cpuData, "asid", mAppSetId);

		Map<String, Object> appStartData = CollectionUtil.createMap();
		String connType = mNetworkReachability.getNetworkType();
		putIfNotEmpty(appStartData, "conn_type", connType);

		// The "cpu" event is saved before APP_START, and both go before the geo request and the
		// launch-time write.
		unsync_doLogEvent("cpu", null, null, null, null, null, null, cpuData);
		unsync_doLogEvent("evt", "APP_START", "APP", "APP_START", null, null, null, appStartData);

		if (mSendGeoEvent) {
			unsync_logGeoInfoAsync(mGeoLookUpUrl);
		}

		// Stores this start's time. unsync_getLastLaunchTime, called next from the
		// START_SESSION_REAL branch, reads this value.
		unsync_cacheLaunchTime();
	}


	private void unsync_doStopSession() {
		// The stop event is saved before the two repeating messages are cancelled. The caller
		// flushes afterwards.
		unsync_doLogEvent("evt", "SESSION_STOP", "APP", "SESSION_STOP", null, null, null, null);
		removeMessages(MESSAGE_HEARTBEAT);
		removeMessages(MESSAGE_SESSION_ID);
	}

	private JSONStringer beginJsonEvent(
			String prefix,
			String n, String st1, String st2, String st3, Object v, Object l,
			Map<String, ?> jsonData,
			String src) {
		// Always writes the "i" source field.
		return beginJsonEvent(prefix, n, st1, st2, st3, v, l, jsonData, src, true);
	}


	private JSONStringer beginJsonEvent(
			String prefix,
			String n, String st1, String st2, String st3, Object v, Object l,
			Map<String, ?> jsonData,
			String src,
			Boolean logInnerSource) {
		try {
			// The timestamp is taken here, on whichever thread builds the event.
			long tsSec = timestampSec();

			// The object is left open. unsync_endJsonEvent must add the identifiers and close it
			// before the record is saved.
			JSONStringer json = new JSONStringer().object();
			json
					.key("ts").value(tsSec);

			putIfNotEmpty(json, "event_type", prefix);
			putIfNotEmpty(json, "n", n);
			putIfNotEmpty(json, "st1", st1);
			putIfNotEmpty(json, "st2", st2);
			putIfNotEmpty(json, "st3", st3);
			if (logInnerSource) {
				putIfNotEmpty(json, "i", src);
			}

			// Empty strings are skipped and any other non-null value is written as it is. For
			// example, a Long 0 is kept while "" is dropped.
			if (v instanceof String) {
				putIfNotEmpty(json, "v", (String) v);
			} else {
				putIfNotNull(json, "v", v);
			}
			if (l instanceof String) {
				putIfNotEmpty(json, "l", (String) l);
			} else {
				putIfNotNull(json, "l", l);
			}

			// Written as "json_data" by writeSanitizedMap, and only when the map has entries.
			if ((jsonData != null) && !isEmpty(jsonData)) {
				json.key("json_data");
				writeSanitizedMap(json, jsonData);
			}

			// Extra fields are written last, and only for prefixes that have an entry in
			// mExtraFields.
			String[] extraFields = mExtraFields.get(prefix);
			if (null != extraFields) {
				for (int i = 0, ei = extraFields.length; i < ei; i += 2) {
					json.key(extraFields[i]).value(extraFields[i + 1]);
				}
			}
			return json;
		} catch (JSONException e) {
			throw propagate(e);
		}
	}


	private void unsync_endJsonEvent(JSONStringer json, String userId) throws JSONException {
		// The IDs are read when the record is closed, so an event built earlier gets the device,
		// revenue and session IDs current on the looper at that time.
		putIfNotEmpty(json, "s", getAnalyticsDeviceIdentifier());
		putIfNotEmpty(json, "revid", getRevenueIdentifier());
		putIfNotEmpty(json, "uid", userId);
		putIfNotEmpty(json, "sess_id", getSessionIdentifier());
		json.endObject();
	}

	private void unsync_endJsonEventAndLog(IRecordStream recordStream, String streamName, JSONStringer json) {
		// Uses mut_userId as it stands when the message is handled.
		unsync_endJsonEventAndLog(recordStream, streamName, json, mut_userId);
	}

	private void unsync_endJsonEventAndLog(IRecordStream recordStream, String streamName, JSONStringer json, String userID) {
		String record;
		try {
			// A JSONException is rethrown through propagate, and then nothing is saved.
			unsync_endJsonEvent(json, userID);
			record = json.toString();
		} catch (JSONException e) {
			throw propagate(e);
		}
		// Only saves the record; flushing is left to the caller or the heartbeat.
		recordStream.saveRecord(streamName, record);
	}

	private void unsync_doLogEvent(String prefix, String n, String st1, String st2, String st3, Long v, Long l, Map<String, ?> jsonData) {
		// Built and closed at once on the looper, so its timestamp is the handling time. It always
		// goes to the analytics stream.
		JSONStringer json = beginJsonEvent(prefix, n, st1, st2, st3, v, l, jsonData, LOG_EVENT_SOURCE_SDK);
		unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, json);
	}

	private void unsync_logGeoInfoAsync(URL url) {
		// The IDs are read on the looper before the task is queued. Each one is added as a query
		// parameter only when it is non-empty.
		String deviceID = getAnalyticsDeviceIdentifier();
		String revenueID = getRevenueIdentifier();
		Uri.Builder uri = Uri.parse(url.toString()).buildUpon();
		if (!TextUtils.isEmpty(deviceID)) {
			uri.appendQueryParameter("s", deviceID);
		}
		if (!TextUtils.isEmpty(mut_userId)) {
			uri.appendQueryParameter("playerId", mut_userId);
		}
		if (!TextUtils.isEmpty(mAppName)) {
			uri.appendQueryParameter("gameName", mAppName);
		}
		if (!TextUtils.isEmpty(revenueID)) {
			uri.appendQueryParameter("revId", revenueID);
		}
		if (!TextUtils.isEmpty(mPPSAppName)) {
			uri.appendQueryParameter("gameId", mPPSAppName);
		}

		try {
			url = new URL(uri.build().toString());
		} catch (MalformedURLException e) {
			throw Common.propagate(e);
		}

		final URL f_url = url;
		// The HTTPS call runs on the executor, keeping the looper free. Results reach other
		// threads only through StringStore and the atomic mGeoLocation.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				HttpsURLConnection conn = null;
				try {
					conn = (HttpsURLConnection) f_url.openConnection();
					configureConnection(conn);
					conn.connect();
					String body = readBodyAsString(conn);
					Map<String, Object> jsonData = CollectionUtil.parseJsonObject(body);
					//parse the response from the lookup url and extract the ip address and ISO code
					String ipAddress = jsonData.get("ipaddress").toString();
					String isoCode = jsonData.get("isocode").toString();

					// If "ipaddress" or "isocode" is missing, toString on null throws before these
					// writes, and the catch-all logs it while leaving the earlier values in place.
					StringStore.set(StringStore.Key.LOCATION_IP_ADDRESS, ipAddress);
					StringStore.set(StringStore.Key.LOCATION_ISO_CODE, isoCode);

					mGeoLocation.set(new GeoLocation(ipAddress, isoCode));

					mLog.i("GeoLocation","IP",ipAddress,"Country",isoCode);

					mLog.i(
									"HTTP.GEO_PUBLISH.OK",
									"url", f_url
					);
				} catch (IOException e) {
					// An unknown host is logged at info level, and any other I/O failure at error
					// level.
					UnknownHostException uhe = Common.unknownHostCause(e);
					if (null != uhe) {
						mLog.i(
										"HTTP.GEO_PUBLISH.ERROR",
										"url", f_url,
										"e", uhe.getMessage()
						);
					} else {
						mLog.e(
										"HTTP.GEO_PUBLISH.ERROR",
										"url", f_url,
										"e", e
						);
					}
				} catch (Exception e) {
					mLog.e(
									"HTTP.GEO_PUBLISH.ERROR",
									"url", f_url,
									"e", e
					);
				} finally {
					if (null != conn) {
						conn.disconnect();
					}
				}
			}
		});
	}

	// requests a session ID; with discardResults the request is made but the answer is ignored
	private void unsync_sessionID(String deviceID, boolean discardResults) {
		// Runs on the executor. A successful answer goes back to the looper as
		// MESSAGE_SET_SESSION_ID instead of being applied here.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				HttpsURLConnection conn = null;
				URL url = null;
				try {
					url = buildSessionIDURL(deviceID);
					conn = (HttpsURLConnection) url.openConnection();
					configureConnection(conn);
					conn.connect();
					// Any HTTP status other than 200 is logged and the answer is dropped.
					int status = conn.getResponseCode();
					if (status != HttpsURLConnection.HTTP_OK) {
						mLog.e(
										"HTTP.GET_SESSION.ERROR",
										"url", url,
										"e", "status: " + status
						);
						return;
					}
					String body = readBodyAsString(conn);
					Map<String, Object> json = CollectionUtil.parseJsonObject(body);
					// The body must also have "status.code" equal to 2000. Any other code is
					// logged with "status.errorMessage".
					long statusCode = ConfigUtil.getLong(json, "status.code");
					if (statusCode != 2000) {
						mLog.e(
										"HTTP.GET_SESSION.ERROR",
										"url", url,
										"status.code", statusCode,
										"e", ConfigUtil.getString(json, "status.errorMessage")
						);
						return;
					}
					mLog.v(
									"HTTP.GET_SESSION.OK",
									"url", url
					);
					// The stop path uses this: the request still goes out, but no session ID is
					// set.
					if (discardResults) {
						return;
					}
					String sessionID = ConfigUtil.getString(json, "data.sessionId");
					// A missing "data.sessionId" posts null, and the handler then compares null
					// with the current value.
					sendMessage(obtainMessage(MESSAGE_SET_SESSION_ID, sessionID));
				} catch (IOException e) {
					UnknownHostException uhe = Common.unknownHostCause(e);
					if (null != uhe) {
						mLog.i(
										"HTTP.GET_SESSION.ERROR",
										"url", url,
										"e", uhe.getMessage()
						);
					} else {
						mLog.e(
										"HTTP.GET_SESSION.ERROR",
										"url", url,
										"e", e
						);
					}
				} catch (Exception e) {
					mLog.e(
									"HTTP.GET_SESSION.ERROR",
									"url", url,
									"e", e
					);
				} finally {
					if (null != conn) {
						conn.disconnect();
					}
				}
			}
		});
	}

	private void unsync_scheduleHeartbeat() {
		// Removing first keeps only one heartbeat pending, even when a session start and a
		// heartbeat overlap.
		removeMessages(MESSAGE_HEARTBEAT);
		sendEmptyMessageDelayed(MESSAGE_HEARTBEAT, HEARTBEAT_PERIOD_MS);
	}

	private void unsync_heartbeat() {
		// Each tick logs "pgr", schedules the next tick 30 s later, then flushes both streams.
		unsync_doLogEvent("pgr", null, null, null, null, null, null, null);
		unsync_scheduleHeartbeat();
		unsync_flushNow();
	}

	private void unsync_flushNow() {
		// PPS is flushed before analytics.
		mPPSRecordStream.flush();
		mAnalyticsRecordStream.flush();
	}

	// requests a session ID now and schedules the next request
	private void unsync_sessionIDStart(String deviceID   ) {
		// The request goes out now, and the MESSAGE_SESSION_ID handler calls this method again 60
		// s later, so the poll repeats until a stop or destroy removes the message.
		unsync_sessionID(deviceID, false);
		removeMessages(MESSAGE_SESSION_ID);
		sendEmptyMessageDelayed(MESSAGE_SESSION_ID, SESSION_ID_PERIOD_MS);
	}

	private void unsync_logDefaultSegmentationValues(String userID, Map<String, Object> runtimeConfig, boolean isNewInstall) {
		// Without a user only device properties can be sent. With isNewInstall false, as on a user
		// change, only user properties are sent.
		boolean noUser = TextUtils.isEmpty(userID);

		Long installTimestamp = getFirstInstallTime();
		// For example, user "u1" at app start sends AndroidPlayer, AppVersion and installTimestamp
		// as PPS, then the device make, model, OS, carrier, app version, platform and timestamps
		// as DPS.
		if (!noUser) {
			unsync_doUpdatePSValue(userID, false, "AndroidPlayer", null,  "bool", "true", "insert");
			unsync_doUpdatePSValue(userID, false, "AppVersion", null,  "version",ConfigUtil.getString(runtimeConfig, "applicationVersion"), "upsert");

			if (installTimestamp != null) {
				unsync_doUpdatePSValue(userID, false, "installTimestamp", null,  "timestamp", String.valueOf(installTimestamp),"insert");
			}
		}
		// device properties are only sent at app start
		if (isNewInstall) {
			unsync_doUpdatePSValue(userID, true, "deviceMake", null,  "string", ConfigUtil.getString(runtimeConfig, "deviceManufacturer"), "upsert");
			unsync_doUpdatePSValue(userID, true, "deviceModel", null,  "string", ConfigUtil.getString(runtimeConfig, "deviceModel"), "upsert");
			unsync_doUpdatePSValue(userID, true, "deviceOS", null,  "string", ConfigUtil.getString(runtimeConfig, "osVersion"), "upsert");
			unsync_doUpdatePSValue(userID, true, "deviceCarrier", null,  "string", ConfigUtil.getString(runtimeConfig, "carrierName"), "upsert");
			unsync_doUpdatePSValue(userID, true, "deviceAppVersion", null,  "version", ConfigUtil.getString(runtimeConfig, "applicationVersion"), "upsert");
			unsync_doUpdatePSValue(userID, true, "devicePlatform", null,  "string", "ANDROID", "upsert");

			if (installTimestamp != null) {
				unsync_doUpdatePSValue(userID, true, "deviceInstallTimestamp", null,  "timestamp", String.valueOf(installTimestamp), "insert");
			}
			Long lastLaunch = unsync_getLastLaunchTime();
			if (lastLaunch != null) {
				unsync_doUpdatePSValue(userID, true, "deviceLastLaunchTimestamp", null, "timestamp",String.valueOf(lastLaunch),"upsert");
			}
		}

		// One PPS flush covers every update above.
		mPPSRecordStream.flush();
	}

	private Long getFirstInstallTime() {
		Long firstInstallTimestamp = null;
		try {
			PackageManager packageManager = mApplicationContext.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(mApplicationContext.getPackageName(), 0);
			// Converts from milliseconds to seconds.
			firstInstallTimestamp = packageInfo.firstInstallTime / 1000;
		} catch (PackageManager.NameNotFoundException e) {
			// no install time available
		}
		return firstInstallTimestamp;
	}

	private Long unsync_getLastLaunchTime() {
		// contains tells a missing value apart from one stored as 0, which lets the caller skip
		// the update.
		if (mSharedPrefs.contains(SPKEY_LAST_LAUNCH_TIMESTAMP)) {
			return mSharedPrefs.getLong(SPKEY_LAST_LAUNCH_TIMESTAMP, 0);
		}
		return null;
	}

	private void unsync_cacheLaunchTime() {
		// Stores the current second. apply updates the in-memory preferences at once.
		mSharedPrefs.edit().putLong(SPKEY_LAST_LAUNCH_TIMESTAMP, timestampSec()).apply();
	}

	private void sendDataToCacheService() {
		// Skipped after destroy, which clears mCacheService on the caller's thread. The field is
		// read once so that a destroy between the check and the call cannot null it.
		CacheService cacheService = mCacheService;
		if (cacheService == null) {
			return;
		}
		// The IP comes from StringStore, which a successful geo lookup sets, so it is whatever
		// StringStore holds at call time.
		cacheService.putData(getAnalyticsDeviceIdentifier(),getAnalyticsApplicationName(),mut_userId,getRevenueIdentifier(),getSessionIdentifier(),StringStore.get(StringStore.Key.LOCATION_IP_ADDRESS));
	}

}
