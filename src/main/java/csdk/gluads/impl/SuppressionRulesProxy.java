/*
 * Gates loading and showing of interstitial and banner ads by running a bundled JavaScript rules
 * evaluator before it forwards each request to the next handler in the chain. The constructor
 * reads the config, caches the script text and creates the evaluator on the UI thread. load and
 * show then snapshot a JSON object of timestamps and custom properties, and pass the command, ad
 * type, rules and debug flag to the evaluator. A result of true forwards the request, and so does
 * an evaluation error. Any other result reports a suppressed event to the listener. Other ad
 * types, or a disabled config, bypass the rules entirely.
 */
package csdk.gluads.impl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.jsevaluator.JsEvaluator;
import csdk.gluads.jsevaluator.interfaces.JsCallback;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;
import csdk.glumarketing.util.JsonUtil;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;
import csdk.glumarketing.util.log.YLoggers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SuppressionRulesProxy extends AdvertisingProxy {

    // Commands
    private static final String LOAD_COMMAND = "canLoadAd";
    private static final String SHOW_COMMAND = "canShowAd";
    /**
     * Only these ad types are checked against the rules; load and show pass any other type
     * straight to the superclass.
     */
    private static final List<String> SUPPORTED_AD_TYPES = Arrays.asList("interstitial", "banner");
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private final Object lock = new Object();
    /**
     * Stays null while rules are disabled. Otherwise it is assigned inside a task posted to the UI
     * thread, and load, show and destroy read it only inside UI-thread tasks of their own.
     */
    private JsEvaluator mJsEvaluator;
    /**
     * JSON text of the configured rules map. It is "{}" when the config has no rules map and null
     * when rules are disabled.
     */
    private final String mSuppressionRules;
    private final boolean mDebug;
    private final long mInitializationTimestamp;
    /**
     * Boxed so that a failed package lookup can be stored as null; that null is then sent as
     * appInstallTimeInMs.
     */
    private final Long mInstallTimestamp;
    private final boolean mSuppressionRulesDisabled;
    /**
     * Holds an empty string if the asset could not be read, and stays null when rules are
     * disabled.
     */
    private String mSuppressionRulesEvaluatorJsScript;

    /**
     * Starts at 0 and is set when the rules allow a non-banner show, just before that show is
     * forwarded. Rule parameters send it as lastAdDismissedTimeInMs.
     */
    private AtomicLong mLastAdShownTimestamp;
    /**
     * A concurrent map because buildSuppressionRulesParameters copies it without taking the lock
     * while setCustomProperties writes to it.
     */
    private ConcurrentHashMap<String, Object> mCustomData;


    public SuppressionRulesProxy(Callable<Activity> activityGetter, Map<String, Object> config, long initTs) {

        Context context = Common.call(activityGetter);

        // This must be assigned before getSuppressionRulesFromConfig runs, because that method
        // reads the flag.
        mSuppressionRulesDisabled = ConfigUtil.getBoolean(ConfigUtil.getMap(config, "csdk.gluAds.disabled"), "suppressionRules");

        mSuppressionRules = getSuppressionRulesFromConfig(config);
        mDebug = ConfigUtil.getBoolean(config, "csdk.gluAds.debug.all");

        mLastAdShownTimestamp = new AtomicLong(0);
        mInitializationTimestamp = initTs;

        mInstallTimestamp = getFirstInstallTime(context);
        mCustomData = new ConcurrentHashMap<>();

        // When rules are disabled, neither the script nor the evaluator is created, so load, show
        // and destroy test the flag before touching them.
        if (!mSuppressionRulesDisabled) {

            // Cache JS script evaluator
            mSuppressionRulesEvaluatorJsScript = getSuppressionRulesJsScriptAsString(context);

            // Instantiate the JSEvaluator on the UI thread
            Common.runOnUIThread(new Runnable() {
                public void run() {
                    mJsEvaluator = new JsEvaluator(context);
                }
            });
        }
    }

    @Override
    public void load(final String adType, final String location, final Map<String, Object> extraParameters) {

        if (mSuppressionRulesDisabled || !SUPPORTED_AD_TYPES.contains(adType)) {
            super.load(adType, location, extraParameters);
            return;
        }

        // An ad that is already loaded reports loadFinished at once, without evaluating rules or
        // calling the next handler.
        if (isLoaded(adType, location, extraParameters)) {
            // Ad already loaded
            PlacementEvent result = new PlacementEvent(adType, location, "loadFinished", null, extraParameters);
            super.listener().onPlacementEvent(result);
            return;
        }

        // Parameters and collaborators are captured on the calling thread, so the time values
        // reflect the moment of the request rather than the moment the UI task runs.
        final String suppressionRulesParameters = buildSuppressionRulesParameters();
        final IAdvertising advertising = super.next();
        final IAdvertisingListener listener = super.listener();

        // Evaluate Javascript
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                mJsEvaluator.callFunction(mSuppressionRulesEvaluatorJsScript, new JsCallback() {
                    @Override
                    public void onResult(String result) {
                        // Boolean.valueOf is true only for the text "true", in any case. A result
                        // of "false", "1" or null therefore counts as suppression.
                        if (Boolean.valueOf(result)) {
                            advertising.load(adType, location, extraParameters);
                            return;
                        }

                        // Suppression Rule has prevented us loading the ad
                        Exception e = new Exception("Load suppressed");
                        // A suppressed load is reported as loadStarted carrying an error; the next
                        // handler is never called.
                        listener.onPlacementEvent(new PlacementEvent(adType, location, "loadStarted", e, extraParameters));
                    }

                    @Override
                    public void onError(String msg) {
                        // Evaluation errors fail open: the warning is logged and the load goes
                        // ahead as if it were allowed.
                        mLog.w("SUPPRESSION_RULES.CHECK.FAILED", "l", ConfigUtil.getString(extraParameters, "mediationNetwork"), "m", msg);

                        // Evaluation error: pass the request through
                        advertising.load(adType, location, extraParameters);

                    }
                }, LOAD_COMMAND, adType, mSuppressionRules, suppressionRulesParameters, String.valueOf(mDebug));
            }
        });
    }

    @Override
    public void show(final String adType, final String location, final Map<String, Object> extraParameters) {
        if (mSuppressionRulesDisabled || !SUPPORTED_AD_TYPES.contains(adType)) {
            super.show(adType, location, extraParameters);
            return;
        }

        // Show needs a loaded ad. A missing one is reported as showStarted with an
        // IllegalStateException before any rule evaluation happens.
        if (!isLoaded(adType, location, extraParameters)) {
            // Ad not loaded
            IllegalStateException e = new IllegalStateException("Not ready");
            super.listener().onPlacementEvent(new PlacementEvent(adType, location, "showStarted", e, extraParameters));
            return;
        }

        final String suppressionRulesParameters = buildSuppressionRulesParameters();
        final IAdvertising advertising = super.next();
        final IAdvertisingListener listener = super.listener();

        // Evaluate Javascript
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                mJsEvaluator.callFunction(mSuppressionRulesEvaluatorJsScript, new JsCallback() {
                    @Override
                    public void onResult(String result) {
                        if (Boolean.valueOf(result)) {

                            // Banner shows leave the timestamp unchanged, so only full-screen
                            // shows affect the time input of later rule checks.
                            if (!adType.equals("banner")) {
                                mLastAdShownTimestamp.set(System.currentTimeMillis());
                            }

                            advertising.show(adType, location, extraParameters);
                            return;
                        }

                        // Event suppressed

                        Exception e = new Exception("Show suppressed");
                        listener.onPlacementEvent(new PlacementEvent(adType, location, "showStarted", e, extraParameters));
                    }

                    @Override
                    public void onError(String msg) {
                        mLog.w("SUPPRESSION_RULES.CHECK.FAILED", "l", ConfigUtil.getString(extraParameters, "mediationNetwork"), "m", msg);

                        // Evaluation error: pass the request through
                        advertising.show(adType, location, extraParameters);

                    }
                }, SHOW_COMMAND, adType, mSuppressionRules, suppressionRulesParameters, String.valueOf(mDebug));
            }
        });
    }

    @Override
    public void destroy() {
        // The evaluator is destroyed in a posted UI task, but the rest of the chain is destroyed
        // immediately on the calling thread.
        if (!mSuppressionRulesDisabled) {
            // Destroy mJsEvaluator on the UI thread.
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    mJsEvaluator.destroy();
                }
            });
        }

        // Call the rest of the destroy chain
        next().destroy();
    }

    //-- Custom data ----------------------------------------------------------------------------------------------------------------

    @Override
    public void setCustomProperties(Map<String, Object> params) {
        if (params == null) {
            return;
        }

        // The lock keeps concurrent batches from interleaving their puts and removes.
        synchronized (lock) {
            // Later values replace earlier ones for the same key, and a null value removes it. They
            // are then sent with every rules evaluation.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    mCustomData.put(entry.getKey(), entry.getValue());
                } else {
                    mCustomData.remove(entry.getKey());
                }
            }
        }

        // The full map is forwarded, null values included.
        super.setCustomProperties(params);
    }

    //-- Helpers ---------------------------------------------------------------------------------------------------------------------

    private static String getSuppressionRulesJsScriptAsString(Context context) {

        InputStream is = null;

        try {

            String suppressionRulesEvaluatorPath = "js/SuppressionRulesEvaluator.js";

            // JS code should be located in assets folder
            is = context.getAssets().open(suppressionRulesEvaluatorPath);

            // The asset is read in a single call into a buffer sized by available(), then decoded
            // with the platform default charset.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();
            return new String(buffer);

        } catch (IOException e) {
            // A read failure yields an empty script instead of an exception, so construction still
            // succeeds.
            return "";
        } finally {

            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Builds JSON such as
     * {"appInstallTimeInMs":…,"currentLaunchTimeInMs":…,"currentTimeInMs":…,"lastAdDismissedTimeInMs":0,…}.
     * Custom properties are added last, so a custom key named currentTimeInMs replaces the clock
     * value.
     */
    private String buildSuppressionRulesParameters() {

        Map<String, Object> params = Common.createMap();
        params.put("appInstallTimeInMs", mInstallTimestamp);
        params.put("currentLaunchTimeInMs", mInitializationTimestamp);
        params.put("currentTimeInMs", System.currentTimeMillis());
        params.put("lastAdDismissedTimeInMs", mLastAdShownTimestamp.get());

        // Add any custom properties
        params.putAll(mCustomData);

        return JsonUtil.toJson(params);
    }

    private String getSuppressionRulesFromConfig(Map<String, Object> config) {
        if (mSuppressionRulesDisabled) {
            YLoggers.sdkConfiguration(mLog, "suppressionRules", "l", "gluAds", "enabled", false);
            return null;
        }

        // Rules come from the csdk.gluAds.suppressionRules map and are serialized back to JSON for
        // the script.
        Map<String, Object> rules = ConfigUtil.getMap(config, "csdk.gluAds.suppressionRules");
        if (rules != null) {
            return JsonUtil.toJson(rules);
        } else {
            return "{}";
        }
    }

    /**
     * Returns the first install time in epoch milliseconds, or null if the package lookup fails.
     */
    private Long getFirstInstallTime(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
