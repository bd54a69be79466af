/*
 * Connects native code to Android services: HTTP requests, file downloads, timers, private files,
 * SharedPreferences, device information, consent and web view screens, the User Messaging Platform
 * consent flow and Play age signals. Most requests carry a long nativeCallback handle, and the
 * result comes back through a private native method that receives the same handle. Work runs on a
 * new thread for each network call, on the single Timer thread for scheduled events, or on the UI
 * thread for anything that touches an Activity or a Play service. Static fields hold the CMP
 * detection result and the last significant-change status, so every instance shares them. destroy
 * stops the timer and the lifecycle callbacks, and application events are no longer forwarded
 * after it.
 */
package csdk.glucentralservices.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import csdk.glucentralservices.consent.ConsentUI;
import csdk.glucentralservices.consent.IConsentListener;
import csdk.glucentralservices.devicetiers.DeviceTier;
import csdk.glucentralservices.devicetiers.DeviceTiers;
import csdk.glucentralservices.devicetiers.DeviceUtil;
import csdk.glucentralservices.kvstore.StringStore;
import csdk.glumarketing.util.NetworkResponse;
import csdk.glumarketing.util.NetworkUtils;
import csdk.glucentralservices.webview.IWebViewListener;
import csdk.glucentralservices.webview.WebView;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.GluActivityLifecycleCallbacks;
import csdk.glumarketing.util.IAction2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Instance state covers the context, timer and lifecycle registration; the CMP and age-signal
 * caches are static and outlive any single instance.
 */
public class AndroidPlatform {
    private static final String SIGNIFICANT_CHANGE_DENIED = "DENIED";
    private static final String SIGNIFICANT_CHANGE_PENDING = "PENDING";
    /**
     * Holds DENIED, PENDING or null. attemptCheck overwrites it on every success, including with
     * null. onAgeRangeUnavailable clears it. getAgeRangeSignificantChangeStatus overwrites it only
     * with non-null values.
     */
    static String mSignificantChangeStatus = null;
    /**
     * Becomes true once onCMPRegionDetected has run, whether the lookup succeeded or failed. From
     * then on requestCMPConsentInfo answers from the cache and never asks for another update.
     */
    static boolean mCMPRegionDetected;
    /**
     * Also lets showCMPConsentForm skip the consent info update when it is true and the user is
     * not under age.
     */
    static boolean mCMPShouldShow;
    /**
     * Ensures only one background check is started at a time by
     * getAgeRangeSignificantChangeStatus; either listener of that check clears it.
     */
    static boolean mGettingAgeRangeStatus = false;
    /**
     * The application context is kept instead of the one passed in, so this object does not hold
     * an Activity alive for its whole lifetime.
     */
    private final Context mContext;
    /**
     * A single named Timer thread runs every scheduled event one at a time. Once destroy cancels
     * it, a further call to Timer.schedule throws IllegalStateException.
     */
    private final Timer mTimer;
    private GluActivityLifecycleCallbacks mActivityLifeCycleCallbacks;
    /**
     * The lifecycle callback checks this flag, so events that arrive after destroy are not passed
     * to native code.
     */
    private boolean mIsAvailable;

    public AndroidPlatform(Context context) {
        mContext = context.getApplicationContext();
        mIsAvailable = true;
        mTimer = new Timer("GluCentralServices-AndroidPlatform");
    }

    /**
     * Timer.cancel discards tasks that have not run yet and lets one that is already running
     * finish. The lifecycle callbacks exist only if registerApplicationEvent was called, which is
     * why there is a null check.
     */
    public void destroy() {
        mIsAvailable = false;
        mTimer.cancel();
        if (mActivityLifeCycleCallbacks != null) {
            mActivityLifeCycleCallbacks.destroy();
        }
    }

    /**
     * Resume and pause events reach native code only after this is called. destroy tears down only
     * the registration stored by the most recent call.
     */
    public void registerApplicationEvent() {
        mActivityLifeCycleCallbacks = new GluActivityLifecycleCallbacks(mContext, new IAction2<String, Activity>() {
            @Override
            public void apply(String event, Activity activity) {
                if (mIsAvailable) {
                    // Only the two application-level events are translated, into "resume" and
                    // "pause". Any other event name is ignored.
                    if ("onApplicationResumed".equals(
                            event)) {
                        onApplicationEvent("resume");
                    } else if ("onApplicationPaused".equals(
                            event)) {
                        onApplicationEvent("pause");
                    }
                }
            }
        });
    }

    public void sendHTTPRequest(final String url, final String method, final String[] headers, final String body, final long timeoutMS, final long nativeCallback) throws MalformedURLException {
        // The URL is parsed on the caller's thread, so a malformed URL throws here, before any
        // thread starts, and no callback is ever made.
        final URL parsedUrl = new URL(url);
        final Map<String, String> requestHeaders = new HashMap<String, String>();
        if (headers != null) {
            // headers is a flat array of name/value pairs. For example
            // {"Accept","text/plain","X-A","1"} produces two entries. When a name appears twice,
            // the later value replaces the earlier one in the map.
            for (int index = 0; index < headers.length; index = index + 2) {
                final String headerName = headers[index];
                final String headerValue = headers[index + 1];
                requestHeaders.put(headerName, headerValue);
            }
        }
        // Each request gets its own new thread, and onHTTPResponse is called on that thread, not
        // on the UI thread.
        runAsync(new Runnable() {
            @Override
            public void run() {
                final NetworkResponse response = NetworkUtils.sendRequest(method, parsedUrl, requestHeaders, body, timeoutMS);
                onHTTPResponse(nativeCallback, response.code, response.body, response.responseHeaders);
            }
        });
    }

    public void downloadFile(final String url, final String dest, final long timeoutMS, final long nativeCallback, final boolean useDownloadManager) throws MalformedURLException {
        // The URL is parsed before the flag is checked, so a malformed URL throws
        // MalformedURLException even when useDownloadManager is true.
        final URL parsedUrl = new URL(url);

        if (useDownloadManager) {
            // This throws on the caller's thread and the callback is never invoked.
            throw new IllegalArgumentException("useDownloadManager can't be true - it's no longer supported!");
        } else {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    File destFile = new File(dest);
                    // The parent directory must already exist or be created successfully.
                    // Otherwise the callback gets code 0 and an empty path, and no network request
                    // is made.
                    if (destFile.getParentFile().exists() || destFile.getParentFile().mkdirs()) {
                        NetworkResponse response = NetworkUtils.downloadIntoFile(parsedUrl, new File(dest), timeoutMS);
                        String path = "";
                        // The destination path is reported only for a 2xx status. For example, a
                        // 404 reaches native code as (404, ""), even though the file may have been
                        // written.
                        if (response.code >= 200 && response.code < 300) {
                            path = dest;
                        }
                        onDownloadResponse(nativeCallback, response.code, path);
                    } else {
                        onDownloadResponse(nativeCallback, 0, "");
                    }
                }
            });
        }
    }

    /**
     * delayMS is in milliseconds. The callback fires once, on the Timer thread.
     */
    public void scheduleEvent(long delayMS, final long nativeCallback) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                onTimerEvent(nativeCallback);
            }
        };
        mTimer.schedule(timerTask, delayMS);
    }

    public String privateFilePath() {
        return mContext.getFilesDir().toString();
    }

    public boolean checkPrivateDirectoryExists(String dir, boolean shouldCreate) {
        File directory = new File(dir);
        // The short-circuit means mkdirs is attempted only when the path is missing and
        // shouldCreate is set, and mkdirs also creates missing parents. exists() is true for a
        // regular file too, so a file at that path also returns true.
        return directory.exists() || (shouldCreate && directory.mkdirs());
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. Only the result of
     * deleting the top path is returned, so a child that could not be removed shows up as false
     * because its directory stays non-empty.
     */
    public boolean removePrivateData(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            String[] children = file.list();
            if (children.length > 0) {
                for (String child : children) {
                    removePrivateData(new File(file, child).getPath());
                }
            }
        }

        return file.delete();
    }

    public String getApplicationVersion() {
        try {
            // Flags 0 asks for the basic package info, which is enough to read versionName. An
            // empty string is returned when the package cannot be found.
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            return "";
        }
    }

    public String getApplicationID() {
        return mContext.getPackageName();
    }

    /**
     * Returns a flat name/value array that contains only the properties that exist. For example,
     * asking for {"a","b"} when only "a" is stored as "1" returns {"a","1"}, so the result can be
     * shorter than twice the input length.
     */
    public String[] readProperties(String domain, String[] propertyNames) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(domain, Context.MODE_PRIVATE);
        // The capacity is sized for the case where every name is found.
        List<String> results = new ArrayList<String>(propertyNames.length * 2);
        for (String propertyName : propertyNames) {
            String value = sharedPreferences.getString(propertyName, null);
            if (value != null) {
                results.add(propertyName);
                results.add(value);
            }
        }
        return results.toArray(new String[results.size()]);
    }

    public void writeProperties(String domain, String[] propertyNamesAndValues) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(domain, Context.MODE_PRIVATE).edit();

        try {
            // Same flat pair layout as readProperties: even indexes hold names and odd indexes
            // hold their values.
            for (int index = 0; index < propertyNamesAndValues.length; index = index + 2) {
                String propertyName = propertyNamesAndValues[index];
                String value = propertyNamesAndValues[index + 1];
                editor.putString(propertyName, value);
            }
        } finally {
            // apply runs in finally, so any puts made before an exception are still committed.
            // apply updates memory at once and writes to disk asynchronously.
            editor.apply();
        }
    }

    public String readSharedProperty(String key) {
        // Always reads the fixed "glu-analytics" file. It returns "" for a missing key, and
        // otherwise "true" or "false".
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("glu-analytics", Context.MODE_PRIVATE);

        if (!sharedPreferences.contains(key)) {
            return "";
        }

        try {
            return sharedPreferences.getBoolean(key, false) ? "true" : "false";
        } catch (ClassCastException ex) {
            // The value seems to not be a boolean, so let's ignore it assuming that
            // it's maybe a bad key.
            return "";
        }
    }

    /**
     * Reads input from its position to its limit in chunks of up to 1024 bytes, which leaves
     * input.position at the limit. It then writes the 16-byte MD5 digest at output's position, so
     * output needs at least 16 bytes remaining.
     */
    public void md5(ByteBuffer input, ByteBuffer output) throws NoSuchAlgorithmException {
        byte[] buffer = new byte[1024];
        MessageDigest messageDigest = java.security.MessageDigest.getInstance("MD5");
        while (input.remaining() > 0) {
            int bytes = Math.min(1024, input.remaining());
            input.get(buffer, 0, bytes);
            messageDigest.update(buffer, 0, bytes);
        }
        output.put(messageDigest.digest());
    }

    public int getDeviceTier() {
        DeviceTier deviceTier = DeviceTiers.getDeviceTier(mContext);
        int tier = deviceTier.tier;
        // Packs the fallback flag into bit 8 above the tier value. For example, tier 2 with
        // fallback true gives 2 | 256 = 258, and the caller can recover the tier with a 0xFF mask
        // as long as tiers stay below 256.
        tier = tier | (deviceTier.fallback ? (1 << 8) : 0);
        return tier;
    }

    public int getCpuCoreCount() {
        return DeviceUtil.getCpuCount();
    }

    public String getGpuDeviceVendor() {
        DeviceUtil.GlesData glesData = DeviceUtil.getGlesData();
        // Returns "Unknown" when DeviceUtil cannot supply GLES data.
        return glesData != null ? glesData.gpuVendor : "Unknown";
    }

    public String getGpuDeviceName() {
        DeviceUtil.GlesData glesData = DeviceUtil.getGlesData();
        return glesData != null ? glesData.gpuRenderer : "Unknown";
    }

    /**
     * Returns total RAM in MiB. For example, totalMem = 4294967296 bytes gives 4096.0. Any
     * exception leaves the result at 0.
     */
    public double getRamAmount() {
        double result = 0;

        try {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memoryInfo);
            long totalMem = memoryInfo.totalMem;
            result = totalMem / 1024.0 / 1024.0;
        } catch (Exception e) {
        }

        return result;
    }

    public String getCpuName() {
        // Returns the first and most preferred ABI the device supports, for example "arm64-v8a",
        // rather than a processor model.
        return Build.SUPPORTED_ABIS[0];
    }

    public String getScreenSize() {
        Point size = DeviceUtil.getScreenSize(mContext);
        // Puts the smaller dimension first so the result does not depend on orientation. For
        // example, a landscape 1920x1080 and a portrait 1080x1920 both give "1080x1920".
        return Math.min(size.x, size.y) + "x" + Math.max(size.x, size.y);
    }

    public String getETC2IfSupported() {
        DeviceUtil.GlesData glesData = DeviceUtil.getGlesData();
        // Returns an empty string when no GLES data is available.
        return glesData != null ? glesData.supportedTextureFormat : "";
    }

    /**
     * Always returns an empty string.
     *
     * @return descriptor for country's locale
     */
    public String getLocale() {
        return "";
    }

    public String getLanguage() {
        String language;
        Locale locale = Locale.getDefault();
        // The country test runs first, so any language in Taiwan or Hong Kong gets "-hant". For
        // example, zh_TW gives "zh-hant" and en_HK gives "en-hant".
        if (locale.getCountry().equalsIgnoreCase("tw") || locale.getCountry().equalsIgnoreCase(
                "hk")) {
            language = locale.getLanguage() + "-" + "hant";
        } else if (locale.getLanguage().equalsIgnoreCase(
                "es") || locale.getLanguage().equalsIgnoreCase(
                "pt")) {
            // Spanish and Portuguese keep their country. For example, pt_BR gives "pt-BR" and
            // es_MX gives "es-MX". Every other locale returns the bare language, so en_US gives
            // "en".
            language = locale.getLanguage() + "-" + locale.getCountry();
        } else {
            language = locale.getLanguage();
        }
        return language;
    }

    public void showConsent(final long nativeCallback, final long nativeEventCallback, final Activity activity, final String config) {
        // The activity is checked on the caller's thread, so a null activity throws at once
        // instead of being reported through the callback.
        if (activity == null) {
            throw new IllegalArgumentException("activity can't be null");
        }

        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The status, or the error message when there is an error, goes to native code
                    // as a single string. Consent events may arrive any number of times before
                    // completion.
                    new ConsentUI(activity).showConsent(config, new IConsentListener() {
                        @Override
                        public void onConsentStatusReceived(String status, Throwable error) {
                            if (error != null) {
                                onShowConsentComplete(nativeCallback, error.getMessage());
                            } else {
                                onShowConsentComplete(nativeCallback, status);
                            }
                            // Releases both native handles after completion. The same is done on
                            // the exception path, so each call reports completion once and then
                            // deletes its callbacks.
                            deleteConsentCallbacks(nativeCallback, nativeEventCallback);
                        }

                        @Override
                        public void onConsentEventReceived(String event) {
                            onConsentEvent(nativeEventCallback, event);
                        }
                    });
                } catch (Exception ex) {
                    onShowConsentComplete(nativeCallback, ex.getMessage());
                    deleteConsentCallbacks(nativeCallback, nativeEventCallback);
                }
            }
        });
    }

    public void showWebView(final long nativeCallback, final Activity activity, final String url, final String config) {
        if (activity == null) {
            throw new IllegalArgumentException("activity can't be null");
        }

        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new WebView(activity).show(url, config, new IWebViewListener() {
                        @Override
                        public void onStatusReceived(String status, Throwable error) {
                            // On success error is null. On failure the status and the error
                            // message are passed together.
                            onShowWebViewComplete(nativeCallback, status, error != null ? error.getMessage() : null);
                        }
                    });
                } catch (Exception ex) {
                    // If building or showing the view throws, a null status and the exception
                    // message are reported.
                    onShowWebViewComplete(nativeCallback, null, ex.getMessage());
                }
            }
        });
    }

    private void processCMPConsentResult(long nativeCallback, FormError formError) {
        // The privacy-options requirement is read first and reported on both the error and the
        // success branch.
        final boolean isPrivacyOptionsRequired =
                UserMessagingPlatform.getConsentInformation(mContext).getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        if (formError != null) {
            // On error every consent string is null and the error text has the form "code:
            // message".
            onShowCMPConsentFormComplete(nativeCallback, isPrivacyOptionsRequired, null, null, null, null, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
        } else {
            String packageName = mContext.getPackageName();
            // Reads the IAB TCF strings from the app's default preferences file, named after the
            // package plus "_preferences". A missing key becomes "" rather than null.
            SharedPreferences prefs = mContext.getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE);
            String purposeConsent = prefs.getString("IABTCF_PurposeConsents", "");
            String purposeLegitInterest = prefs.getString("IABTCF_PurposeLegitimateInterests", "");
            String vendorConsent = prefs.getString("IABTCF_VendorConsents", "");
            String addtlConsent = prefs.getString("IABTCF_AddtlConsent", "");

            onShowCMPConsentFormComplete(nativeCallback, isPrivacyOptionsRequired, purposeConsent,
                    purposeLegitInterest, vendorConsent, addtlConsent, null);
        }
    }

    /**
     * There are three paths. showSettings opens the privacy options form. A cached shouldShow with
     * the user not under age loads the form directly. Any other case first requests a consent info
     * update, tagged with underAge, and then loads the form if required. Every path ends in
     * processCMPConsentResult, except a thrown exception, which reports false and the exception
     * message.
     */
    public void showCMPConsentForm(final long nativeCallback, final Activity activity, final boolean showSettings, final boolean underAge) {
        if (activity == null) {
            throw new IllegalArgumentException("activity can't be null");
        }

        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (showSettings) {
                        UserMessagingPlatform.showPrivacyOptionsForm(activity,
                                new ConsentForm.OnConsentFormDismissedListener() {
                           @Override
                           public void onConsentFormDismissed(FormError formError) {
                               processCMPConsentResult(nativeCallback, formError);
                           }
                       });
                    } else {
                        // An under-age request always goes through a fresh update so that the
                        // under-age tag in the request parameters is applied.
                        if (mCMPShouldShow && !underAge) {
                            //Consent info was already requested, so the form
                            //can be shown without another update
                            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                               @Override
                               public void onConsentFormDismissed(FormError formError) {
                                   processCMPConsentResult(nativeCallback, formError);
                               }
                           });
                        } else {
                            ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(underAge).build();
                            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(mContext);
                            consentInformation.requestConsentInfoUpdate(activity, params,
                                    new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                               @Override
                               public void onConsentInfoUpdateSuccess() {
                                   UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                                           new ConsentForm.OnConsentFormDismissedListener() {
                                      @Override
                                      public void onConsentFormDismissed(FormError formError) {
                                          processCMPConsentResult(nativeCallback, formError);
                                      }
                                  });
                               }
                           }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                              @Override
                              public void onConsentInfoUpdateFailure(FormError formError) {
                                  // A failed update is reported like a dismissed form with an
                                  // error, so the callback still fires exactly once.
                                  processCMPConsentResult(nativeCallback, formError);
                              }
                          });
                        }
                    }
                } catch (Exception ex) {
                    onShowCMPConsentFormComplete(nativeCallback, false, null, null, null, null, ex.getMessage());
                }
            }
        });
    }

    /**
     * Both statics are set before the report, so any later requestCMPConsentInfo call returns from
     * the cache. The failure paths store false as well, so a failed lookup is not retried while
     * the process lives.
     */
    private void onCMPRegionDetected(long nativeCallback, boolean shouldShow) {
        mCMPShouldShow = shouldShow;
        mCMPRegionDetected = true;
        onRequestCMPConsentInfoComplete(nativeCallback, shouldShow);
    }

    public void requestCMPConsentInfo(long nativeCallback, Activity activity) {
        // The null check applies even when the cached answer would not need the activity.
        if (activity == null) {
            throw new IllegalArgumentException("activity can't be null");
        }

        if (mCMPRegionDetected) {
            onRequestCMPConsentInfoComplete(nativeCallback, mCMPShouldShow);
        } else {
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The region lookup is always made as not under age.
                        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
                        final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(mContext);
                        consentInformation.requestConsentInfoUpdate(activity, params,
                                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                           @Override
                           public void onConsentInfoUpdateSuccess() {
                               final int consentStatus = consentInformation.getConsentStatus();
                               // Any status other than NOT_REQUIRED, including UNKNOWN, counts as
                               // needing the form.
                               boolean shouldShow = consentStatus != ConsentInformation.ConsentStatus.NOT_REQUIRED;
                               onCMPRegionDetected(nativeCallback, shouldShow);
                           }
                       }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                          @Override
                          public void onConsentInfoUpdateFailure(FormError formError) {
                              onCMPRegionDetected(nativeCallback, false);

                          }
                      });
                    } catch (Exception ex) {
                        onCMPRegionDetected(nativeCallback, false);
                    }
                }
            });
        }
    }

    /**
     * These strings are passed as the err argument of onAgeRangeComplete when no age band could be
     * read.
     */
    private static final String AGERANGE_ERROR_NULL_STATUS = "android_error_null_status";
    private static final String AGERANGE_ERROR_UNSPECIFIED_STATUS = "android_error_unspecified_status";
    private static final String AGERANGE_ERROR_NOT_SHARED_STATUS = "android_error_notshared_status";
    private static final String AGERANGE_ERROR_VERIFICATION_REQUIRED_STATUS = "android_error_verification_required_status";
    /** Base retry delay in ms; doubled per attempt for network errors (200 → 400). */
    private static final long AGERANGE_RETRY_MS = 200L;
    /** Total attempts = 1 initial + 2 retries. */
    private static final int AGERANGE_MAX_ATTEMPTS = 3;

    /**
     * Requests access to the age signals first. When the access status is 1 the
     * age signals are checked; any other status or a failure is reported
     * directly through onAgeRangeComplete.
     */
    public void getAgeRange(long nativeCallback, Activity activity,
            long underAgeLimit, long teenLimit) {
        // Everything runs on the UI thread, including the null-activity check, so even that error
        // is reported asynchronously through the callback.
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AgeSignalsManager ageSignalsManager = AgeSignalsManagerFactory.create(mContext);

                if (activity == null) {
                    System.out.println("AgeSignals: no activity available to request access");
                    // Goes through onAgeRangeUnavailable, which also clears the cached
                    // significant-change status.
                    onAgeRangeUnavailable(nativeCallback, AGERANGE_ERROR_NULL_STATUS);
                    return;
                }

                ageSignalsManager
                        .requestAgeSignalsAccess(AgeSignalsAccessRequest.builder().setActivity(
                                activity).build())
                        .addOnSuccessListener(ageSignalsResult -> {
                            // A null status becomes -1, which falls to the last else below and
                            // reports AGERANGE_ERROR_NULL_STATUS. Any other value not listed does
                            // the same.
                            final int status = ageSignalsResult.ageSignalsStatus() != null
                                    ? ageSignalsResult.ageSignalsStatus() : -1;
                            System.out.println("AgeSignals: ageSignalsStatus=" + ageSignalsResult
                                    .ageSignalsStatus());
                            if (status == 1) {
                                // No callback is made here; attemptCheck reports the outcome,
                                // possibly after retries. The long limits are cast to int.
                                attemptCheck(ageSignalsManager, nativeCallback,
                                        (int) underAgeLimit, (int) teenLimit, 1);
                                return;
                            }
                            final String resultStatus;
                            if (status == 0) {
                                resultStatus = AGERANGE_ERROR_UNSPECIFIED_STATUS;
                            } else if (status == 2) {
                                resultStatus = AGERANGE_ERROR_NOT_SHARED_STATUS;
                            } else if (status == 3) {
                                resultStatus = AGERANGE_ERROR_VERIFICATION_REQUIRED_STATUS;
                            } else {
                                resultStatus = AGERANGE_ERROR_NULL_STATUS;
                            }
                            onAgeRangeUnavailable(nativeCallback, resultStatus);
                        })
                        .addOnFailureListener(e -> {
                            // Integer.MIN_VALUE marks an exception that carries no error code. For
                            // example, code -2 gives "android_error_-2", and a plain exception
                            // gives "android_error_generic".
                            final int code = (e instanceof AgeSignalsException)
                                    ? ((AgeSignalsException) e).getErrorCode()
                                    : Integer.MIN_VALUE;
                            System.out.println(
                                    "AgeSignals: requestAgeSignalsAccess failed, error code=" + code);
                            final String errStr =
                                    code != Integer.MIN_VALUE ? "android_error_" + code :
                                            "android_error_generic";
                            // Failures to get access are never retried, and unlike
                            // onAgeRangeUnavailable this path leaves the cached significant-change
                            // status unchanged.
                            onAgeRangeComplete(nativeCallback, false, 0L, 0L, true, null, errStr);
                        });
            }
        });
    }

    /**
     * Reports not teen, ages 0 to 0 and ok true, and puts the reason only in err. Clearing the
     * cache makes getAgeRangeSignificantChangeStatus return null until a later check sets a value.
     */
    private void onAgeRangeUnavailable(long nativeCallback, String resultStatus) {
        mSignificantChangeStatus = null;
        onAgeRangeComplete(nativeCallback, false, 0L, 0L, true, null, resultStatus);
    }

    /**
     * Maps an AgeSignalsResult's significant-change status to DENIED or PENDING,
     * or null otherwise. Shared by attemptCheck and
     * getAgeRangeSignificantChangeStatus.
     */
    private static String significantChangeStatusOf(AgeSignalsResult result) {
        // Null or any value other than 2 or 3 maps to null. 2 maps to PENDING and 3 to DENIED.
        final Integer sigChange = result.significantChangeStatus();
        if (sigChange == null) {
            return null;
        }
        switch (sigChange) {
            case 2:
                return SIGNIFICANT_CHANGE_PENDING;
            case 3:
                return SIGNIFICANT_CHANGE_DENIED;
            default:
                return null;
        }
    }

    /**
     * One checkAgeSignals attempt. On success delivers onAgeRangeComplete.
     * Error codes -100, -8, -5 and -3 are retried through runOnUIThreadDelayed
     * (with exponential backoff for -5) until AGERANGE_MAX_ATTEMPTS is reached;
     * then, or for any other error, onAgeRangeComplete gets the error code.
     */
    private void attemptCheck(AgeSignalsManager mgr, long nativeCallback, int underAgeLimit,
                              int teenLimit, int attempt) {
        // attempt starts at 1, and each retry calls this method again with attempt increased by
        // one.
        System.out.println("AgeSignals: attempt " + attempt + " of " + AGERANGE_MAX_ATTEMPTS);
        mgr.checkAgeSignals(AgeSignalsRequest.builder().build())
                .addOnSuccessListener(result -> {
                    // A null source becomes -1 so it can be told apart from 0 below.
                    final int source = result.ageRangeSource() != null
                            ? result.ageRangeSource() : -1;
                    final Integer aLow = result.ageLower();
                    final Integer aHigh = result.ageUpper();

                    // Null bounds are reported as 0. For example, ageLower 13 with ageUpper null
                    // reaches native code as (13, 0).
                    final int ageLower = aLow != null ? aLow : 0;
                    final int ageUpper = aHigh != null ? aHigh : 0;

                    final String sigChange = significantChangeStatusOf(result);
                    // Overwritten on every success, including with null, unlike the background
                    // refresh, which keeps the old value when the new one is null.
                    mSignificantChangeStatus = sigChange;

                    String status = null;
                    // err is set only for source -1 or 0. Any other source reports a null err. The
                    // bounds are still passed in all cases, and ok is true.
                    if (source == -1) {
                        status = AGERANGE_ERROR_NULL_STATUS;
                    } else if (source == 0) {
                        status = AGERANGE_ERROR_UNSPECIFIED_STATUS;
                    }

                    // teen is true only for sources 3 and 4. Every other source, including a
                    // missing one, reports false.
                    final boolean teen = source == 3 || source == 4;
                    System.out.println(
                            "AgeSignals supervised band: ageLower=" + aLow + ", " + "ageUpper=" +
                                    aHigh +
                                    ", ageRangeSource=" + result.ageRangeSource());
                    onAgeRangeComplete(nativeCallback, teen, ageLower, ageUpper, true, sigChange,
                            status);
                })
                .addOnFailureListener(e -> {
                    final int code = (e instanceof AgeSignalsException)
                            ? ((AgeSignalsException) e).getErrorCode()
                            : Integer.MIN_VALUE;

                    // Classify the error into a retry strategy (delay, retryable).
                    long delay = AGERANGE_RETRY_MS;
                    // Only an AgeSignalsException can be retried; any other exception goes
                    // straight to the error report.
                    boolean retryable = false;
                    if (e instanceof AgeSignalsException) {
                        switch (code) {
                            case -100:
                            case -8:
                                retryable = true;
                                break;
                            case -5:
                                retryable = true;
                                // The other retryable codes wait the fixed AGERANGE_RETRY_MS
                                // before every retry.
                                delay = (long) (AGERANGE_RETRY_MS * Math.pow(2, attempt - 1));
                                break;
                            case -3:
                                retryable = true;
                                break;
                            // These listed codes behave the same as default; none of them is
                            // retried.
                            case -1:
                            case -4:
                            case -6:
                            case -7:
                            default:
                                retryable = false;
                                break;
                        }
                    }
                    System.out.println(
                            "AgeSignals failure (attempt " + attempt + ") error code=" + code +
                                    " retry=" + retryable);

                    // Only attempts 1 and 2 can schedule a retry, so there are at most three
                    // checks. A retryable error on attempt 3 is reported like any other error.
                    if (retryable && attempt < AGERANGE_MAX_ATTEMPTS) {
                        System.out.println("AgeSignals: scheduling retry " + (attempt + 1) + " in " +
                                delay + "ms");
                        final long retryDelay = delay;
                        // The retry runs on the UI thread after the delay, reusing the same
                        // manager, callback and limits.
                        Common.runOnUIThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                attemptCheck(mgr, nativeCallback, underAgeLimit, teenLimit,
                                        attempt + 1);
                            }
                        }, retryDelay);
                        // Returning here skips the report; the final outcome comes from the later
                        // attempt.
                        return;
                    }
                    final String errStr =
                            code != Integer.MIN_VALUE ? "android_error_" + code :
                                    "android_error_generic";
                    // The error string follows the same format as the access-failure path in
                    // getAgeRange.
                    onAgeRangeComplete(nativeCallback, false, 0L, 0L, true, null, errStr);
                });
    }

    /**
     * Returns the cached significant-change status and, unless a check is already
     * running, starts a new checkAgeSignals call to refresh it in the background.
     */
    public String getAgeRangeSignificantChangeStatus() {
        // The cached value is returned at once, before any new check finishes. The first call may
        // therefore return null, and a refreshed value shows up only on a later call.
        if (!mGettingAgeRangeStatus) {
            mGettingAgeRangeStatus = true;
            AgeSignalsManagerFactory.create(mContext)
                    .checkAgeSignals(AgeSignalsRequest.builder().build())
                    .addOnSuccessListener(result -> {
                        final String sigChange = significantChangeStatusOf(result);
                        //the significant change status is cached to be retrieved for every
                        //check, only updating it if non null.
                        if (sigChange != null) {
                            mSignificantChangeStatus = sigChange;
                        }
                        // The flag is cleared in both the success and the failure listener, so the
                        // next call can start a new check.
                        mGettingAgeRangeStatus = false;
                    }).addOnFailureListener(
                    e -> mGettingAgeRangeStatus = false);
        }
        return mSignificantChangeStatus;
    }

    public void openURL(final String url) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Intent browserIntent = new Intent().setAction(Intent.ACTION_VIEW).setData(
                        Uri.parse(url));
                // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called on the
                // application context rather than on an Activity.
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(browserIntent);
            }
        });
    }

    public void presentToast(final String text) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Shown on the UI thread using the application context, so it does not depend on
                // any Activity.
                Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public boolean isNewInstall() {
        final String tagsFilePath = privateFilePath() + "/tags";
        // A new install means the "tags" file is absent from the private files directory. The
        // result stays true until something creates that file.
        return !new File(tagsFilePath).exists();
    }

    public String readAssetAsString(String path) throws IOException {
        final AssetManager assetManager = mContext.getAssets();
        InputStream inputStream;
        try {
            // Any failure to open the asset returns null. An IOException thrown while reading
            // still propagates.
            inputStream = assetManager.open(path);
        } catch (Exception exception) {
            return null;
        }
        // InputStreamReader with no charset decodes using the platform default charset.
        final Reader reader = new BufferedReader(new InputStreamReader(
                inputStream));
        try {
            // available() only sizes the builder at first; the loop below reads until the end of
            // the stream whatever it returned.
            final StringBuilder stringBuilder = new StringBuilder(inputStream.available());
            final char[] buffer = new char[1024 * 16];
            for (; ; ) {
                // read returns a count of chars, not bytes, and -1 at the end of the stream, which
                // ends the loop.
                final int bytesRead = reader.read(buffer);
                if (bytesRead < 0) {
                    break;
                }
                stringBuilder.append(buffer, 0, bytesRead);
            }
            return stringBuilder.toString();
        } finally {
            // Closing the reader also closes the wrapped asset stream, whether reading ends
            // normally or throws.
            reader.close();
        }
    }

    public String getFromStringStore(String key) {
        return StringStore.get(key);
    }

    public void setToStringStore(String key, String value) {
        StringStore.set(key, value);
    }

    public String generateUUID() {
        // randomUUID produces a random version 4 UUID in its 36-character text form.
        return UUID.randomUUID().toString();
    }

    // Runs the input action asynchronously.
    private void runAsync(Runnable action) {
        (new Thread(action)).start();
    }

    /**
     * These native methods are implemented in the linked native library through JNI. Each
     * nativeCallback handle goes back to them unchanged.
     */
    private native void onApplicationEvent(String eventName);

    /**
     * Called on the worker thread started by sendHTTPRequest, with the raw response body bytes.
     */
    private native void onHTTPResponse(long nativeCallback, int code, byte[] body, Map<String, String> responseHeaders);

    private native void onDownloadResponse(long nativeCallback, int code, String dest);

    private native void onTimerEvent(long nativeCallback);

    /**
     * The single string carries either the consent status or an error message.
     */
    private native void onShowConsentComplete(long nativeCallback, String error);

    /**
     * Receives each consent event string as it arrives, before completion.
     */
    private native void onConsentEvent(long nativeEventCallback, String error);

    /**
     * Called once after completion in showConsent, and on its exception path as well.
     */
    private native void deleteConsentCallbacks(long nativeCallback, long nativeEventCallback);

    private native void onRequestCMPConsentInfoComplete(long nativeCallback, boolean shouldShow);

    /**
     * On error the four consent strings are null; on success the error is null.
     */
    private native void onShowCMPConsentFormComplete(long nativeCallback,
                                                     boolean isPrivacyOptionsRequired,
                                                     String purposeConsents,
                                                     String purposeLegitimateInterests,
                                                     String vendorConsents,
                                                     String addtlConsent, String error);

    private native void onShowWebViewComplete(long nativeCallback, String status, String error);

    /**
     * Every caller in this class passes ok as true and puts failures in err, with isTeen false and
     * both ages 0.
     */
    private native void onAgeRangeComplete(long nativeCallback, boolean isTeen, long fromAge,
                                           long toAge, boolean ok, String sigChange, String err);
}
