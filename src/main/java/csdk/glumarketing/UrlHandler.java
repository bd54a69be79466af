/*
 * Turns an incoming link into a campaign target URL and can open it. handle first filters the link
 * against an optional allow list, then uses the host to fetch campaign info. It builds the target
 * from that info, the query parameters collected through setQuery and a one-shot custom value from
 * setCustomData. openUrl launches the result with a view intent from the given activity.
 */
package csdk.glumarketing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import csdk.glumarketing.eventbus.GluMarketingCrossPromoHost;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class UrlHandler {
    private final Activity mActivity;
    private final GluMarketingCrossPromoHost mHost;
    /**
     * Parameters shared by every URL built here; setQuery overwrites the value for a repeated key.
     */
    private ConcurrentHashMap<String, Object> mQueryParams = new ConcurrentHashMap<>();
    private List mAllowList;
    private boolean mDebug;
    private String mCustomParam;
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

        public UrlHandler(boolean isDebug, List allowList, Activity activity, GluMarketingCrossPromoHost host)
    {
        mDebug = isDebug;
        mAllowList = allowList;
        mActivity = activity;
        mHost = host;

        mLog.d("URLROUTER.init", "sdk", "GLUMARKETING", "allowList", allowList);
    }

    /**
     * Takes the value before the key.
     */
    public void setQuery( String value, String key ) {
        mLog.d("URLROUTER.setQuery", "sdk", "GLUMARKETING", value, key);

        mQueryParams.put(key, value);
    }

    public ConcurrentHashMap<String, Object> getQueryParams() {
        return mQueryParams;
    }

    public void setCustomData( String value ) {
        mLog.d("URLROUTER.setCustomData", "sdk", "GLUMARKETING", "customParams", value != null ? value : "" );

        mCustomParam = value;
    }

    Uri handle(Uri url) {
        // A null allow list lets every link through.
        if (this.mAllowList != null) {
            // The comparison string keeps only scheme, authority and path, so a link with a query
            // or fragment is matched by its bare form.
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(url.getScheme());
            builder.authority(url.getAuthority());
            builder.path(url.getPath());

            String target = builder.toString();
            if ( !this.mAllowList.contains(target)) {
                // url not allowed
                mLog.d("URLROUTER.handleURL", "sdk", "GLUMARKETING", "ignore url", url.toString());
                return null;
            }
        }

        mLog.d("URLROUTER.handleURL", "sdk", "GLUMARKETING", "input url", url.toString());

        // The URL host selects the campaign and is also the name logged on click. A link without
        // a host has no campaign.
        String location = url.getHost();
        Map<String, Object> cpInfo = location != null ? mHost.campaignInfoFor(location) : null;

        if (cpInfo != null) {
            // The host is asked to update the user ID only while no userID parameter has been set.
            if ( mHost != null && !mQueryParams.containsKey("userID")) {
                mHost.updateUserID();
            }
            Uri targetUrl = GluMarketingUrlRouter.makeUrl(cpInfo, mQueryParams, mDebug, mCustomParam);

            if (targetUrl != null ) {
                if (mHost != null)
                    mHost.logClick(location);
                // Custom data is cleared after each URL built here, so it applies to one click; a
                // null target keeps it and logs no click.
                mCustomParam = null;

                mLog.d("URLROUTER.handleURL", "sdk", "GLUMARKETING", "open url", targetUrl.toString());
            }
            return targetUrl;
        }
        else
            return null;
    }

    public void openUrl(Uri location){
        if ( location != null ) {
            Intent launchIntent = new Intent(Intent.ACTION_VIEW);

            launchIntent.setData(location);

            this.mActivity.startActivity(launchIntent);
        }
    }

    public boolean isPackageAvailable(String packageName) {
        try {
            PackageManager pm = this.mActivity.getPackageManager();
            // throws NameNotFoundException if the package is not installed
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Unlike handle, this uses the given debug flag and custom data, leaves the stored custom
     * value in place and logs no click.
     */
    public Uri makeUrl(Map<String, Object> cpInfo, boolean isDebug, String customData) {
        return GluMarketingUrlRouter.makeUrl(cpInfo, mQueryParams, isDebug, customData);
    }
}
