package com.ea.eadp.browserprovider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.Arrays;
import java.util.List;

/**
 * Opens a URL in a Chrome custom tab and returns the redirect intent as the activity result.
 */
public class CustomTabActivity extends Activity
{
    private final static String LOG_TAG = "CustomTabActivity";

    // Browser packages accepted for custom tabs
    private final static String[] CHROME_PACKAGES = new String[] {
            "com.android.chrome",       //Chrome Stable
            "com.chrome.beta",          //Chrome Beta
            "com.chrome.dev",           //Chrome Dev
    };

    /**
     * Stays false through the first onResume, which follows launching the tab, so the activity
     * does not finish at once. It becomes true afterwards, so the next onResume returns the result
     * and finishes.
     */
    private boolean mShouldCloseCustomTab = false;
    //Result returned when the activity finishes
    private int mResult = RESULT_CANCELED;
    //Intent returned with the result
    private Intent mData = null;

    // Determine which custom tab package will be launched
    public static String getCustomTabsPackageToUse(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        // This is the service action that custom-tab browsers declare. Querying it lists the
        // installed packages that can host a custom tab.
        Intent ctIntent = new Intent("android.support.customtabs.action.CustomTabsService");

        final List<ResolveInfo> ctServices;
        // API 33 and newer take a ResolveInfoFlags overload, while older levels take int flags.
        // Both calls pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctServices = packageManager.queryIntentServices(ctIntent, PackageManager.ResolveInfoFlags.of(0));
        } else {
            ctServices = packageManager.queryIntentServices(ctIntent, 0);
        }

        if (ctServices != null)
        {
            List<String> packageList = Arrays.asList(CHROME_PACKAGES);
            // The first listed browser in query order wins, not the first in CHROME_PACKAGES
            // order. If none match, or the query returns null, the result is null.
            for (ResolveInfo info : ctServices)
            {
                if (info.serviceInfo != null && packageList.contains(info.serviceInfo.packageName))
                {
                    String packageName = info.serviceInfo.packageName;
                    Log.d(LOG_TAG, "CustomTabsPackageToUse : " + packageName);
                    return packageName;
                }
            }
        }

        Log.d(LOG_TAG, "CustomTabsPackageToUse : null");
        return null;
    }

    /**
     * Determines if CustomTab is supported on the current device.
     */
    public static boolean isCustomTabSupported(Context context)
    {
        return (getCustomTabsPackageToUse(context) != null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            //If previously app has closed or Recreated after a configuration change
            Log.d(LOG_TAG, "[onCreate] Activity is being recreated following process termination or configuration change.");
            // On recreation the redirect may be the intent that recreated this activity. That
            // counts as success, but mData stays null, so RESULT_OK is returned without data at
            // the next onResume.
            if(Constants.CUSTOM_TAB_REDIRECT_ACTION.equals(getIntent().getAction()))
            {
                mResult = RESULT_OK;
            }
            mShouldCloseCustomTab = true;
        }
        else
        {
            //First time we are loading this activity
            Bundle launchData = getIntent().getExtras();
            // A missing URL extra becomes an empty string, which is still parsed and launched.
            String currentUrl = launchData.getString(Constants.EXTRA_URL, "");
            // Check that custom tab is supported or we transition to error
            String packageToUse = getCustomTabsPackageToUse(this);
            if (packageToUse == null)
            {
                Log.e(LOG_TAG, "[onCreate] Error: Custom tabs are not supported.");
                // Result code 10 returns the launching intent, with the error message added, as
                // the result data.
                setResult(10, getIntent().putExtra(Constants.EXTRA_ERROR, "Custom tabs are not supported."));
                finish();
                return;
            }

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setUrlBarHidingEnabled(true);
            builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
            CustomTabsIntent ctIntent = builder.build();
            // Pinning the package means only the browser chosen above can handle the tab.
            ctIntent.intent.setPackage(packageToUse);
            try
            {
                Log.d(LOG_TAG, "[onCreate] URL: " + currentUrl);
                ctIntent.launchUrl(this, Uri.parse(currentUrl));
            }
            catch (Exception ex)
            {
                Log.e(LOG_TAG, String.format("Failed to launch url: %s. %s", currentUrl, ex.toString()));
                // If the exception has no message, the error extra is null.
                setResult(10, getIntent().putExtra(Constants.EXTRA_ERROR, ex.getMessage()));
                finish();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mShouldCloseCustomTab)
        {
            Log.d(LOG_TAG, "[onResume] " + (mResult == RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
            setResult(mResult, mData);
            finish();
        }
        mShouldCloseCustomTab = true;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.d(LOG_TAG, "[onNewIntent] Action: " + intent.getAction());

        // If returning from redirect correctly we set result to OK and will close the custom tabs handler
        if(Constants.CUSTOM_TAB_REDIRECT_ACTION.equals(intent.getAction()))
        {
            // This only records the outcome. The onResume that follows delivery returns it and
            // finishes the activity.
            mResult = RESULT_OK;
            mData = intent;
        }
    }
}
