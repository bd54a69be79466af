/*
 * An Activity that passes an incoming link to a URL handler, reopens the handler's result as a
 * VIEW intent, and then finishes. The class also offers static helpers that build links and pass
 * query values and custom data to that handler. Every helper goes through one static handler that
 * init sets and release clears. Each helper copies the handler into a local first, and does
 * nothing or returns null or false while no handler exists. Two static flags gate the Activity
 * path and handleCreateExternal, and both start disabled until their setters clear them.
 */
package csdk.glumarketing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import csdk.glumarketing.eventbus.GluMarketingCrossPromoHost;
import csdk.glumarketing.util.ConfigUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An Activity that handles the redirection URI. It dispatches
 * the resulting URI using an actual VIEW Intent and then finishes.
 */

public class GluMarketingUrlRouter extends Activity {

    /**
     * Each static entry point reads this field once into a local variable. A concurrent release
     * therefore can't null it between the check and the call.
     */
    private static UrlHandler handler = null;
    /**
     * Both paths start disabled. The factory sets the flags from config before calling init.
     */
    private static boolean internalDisabled = true;
    private static boolean externalDisabled = true;


    /**
     * Calling init again replaces the previous handler. The same activity is then passed to the
     * host's updateParams.
     */
    public static void init(boolean debugMode, List allowList, Activity activity, GluMarketingCrossPromoHost host) {
        handler = new UrlHandler(debugMode, allowList, activity, host);
        host.updateParams(activity);
    }

    public static void release(){
        handler = null;
    }

    public static void setExternalDisabled(boolean flag) {
        externalDisabled = flag;
    }

    public static void setInternalDisabled(boolean flag){
        internalDisabled = flag;
    }

    public static void setQuery(String value, String key) {
        UrlHandler currentHandler = handler;
        if (currentHandler != null)
            currentHandler.setQuery(value, key);
    }

    public static ConcurrentHashMap<String, Object> getQueryParams() {
        UrlHandler currentHandler = handler;
        return (currentHandler != null) ? currentHandler.getQueryParams() : null;
    }

    public static void setCustomData(String data) {
        UrlHandler currentHandler = handler;
        if (currentHandler != null)
            currentHandler.setCustomData(data);
    }

    private static Uri handleCreate(Uri uri) {
        UrlHandler currentHandler = handler;
        if (currentHandler != null && uri != null) {
            return currentHandler.handle(uri);
        } else {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //start URl routing if the internal API is enabled
        if (!internalDisabled) {
            Intent intent = getIntent();
            Uri uri = handleCreate(intent != null ? intent.getData() : null);

            if (uri != null) {
                Intent clickIntent = new Intent(Intent.ACTION_VIEW, uri);
                clickIntent.setData(uri);
                startActivity(clickIntent);
            }
        }

        finish();
    }

    /**
     * Gives other callers the same routing as the activity. It returns null when the external path
     * is disabled, when no handler exists, or when the uri is null.
     */
    public static Uri handleCreateExternal(Uri uri) {
        if (externalDisabled) return null;  //external api is disabled

        return handleCreate(uri);
    }

    public static void openUrl(Uri uri) {
        UrlHandler currentHandler = handler;
        if (null != currentHandler)
            currentHandler.openUrl(uri);
    }

    public static boolean isPackageAvailable(String packageName){
        UrlHandler currentHandler = handler;
        return packageName != null && currentHandler != null && currentHandler.isPackageAvailable(packageName);
    }

    public static Uri makeUrl(Map<String, Object> urlData, boolean isCrossPromoMode, String customDataCrossPromo) {
        UrlHandler currentHandler = handler;
        return (null != currentHandler) ? currentHandler.makeUrl(urlData, isCrossPromoMode, customDataCrossPromo) : null;
    }

    public static Uri makeUrl(Map<String, Object> urlData, Map<String, Object> params, boolean isCrossPromoMode, String customDataCrossPromo) {
        String prefix = ConfigUtil.getString(urlData, "prefix", null);
        if (null != prefix) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https");
            builder.authority(prefix);

            String path = ConfigUtil.getString(urlData, "path", null);
            if (null != path) {
                builder.path(path);
            }

            Map<String, Object> firebaseLink = ConfigUtil.getMap(urlData, "firebaseLink", null);

            if (null != firebaseLink) {
                Iterator<Map.Entry<String, Object>> iterator = firebaseLink.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> next = iterator.next();
                    String value = next.getValue().toString();
                    String key = next.getKey();
                    if (params != null && key.equals("link")) //handle deeplink data inside firebase link
                    {
                        Uri.Builder uriBuilder = Uri.parse(value).buildUpon();
                        if(customDataCrossPromo != null && !TextUtils.isEmpty(customDataCrossPromo)){
                            try {
                                String customData = URLEncoder.encode(customDataCrossPromo, "UTF-8");
                                uriBuilder.appendQueryParameter("customDataCrossPromo", customData);
                             } catch (UnsupportedEncodingException e) {
                                Log.d("URLROUTER.makeUrl", "makeUrl: not able to encode custom data");
                            }

                        }
                        Iterator<Map.Entry<String, Object>> paramsIterator = params.entrySet().iterator();
                        while (paramsIterator.hasNext()) {
                            Map.Entry<String, Object> param = paramsIterator.next();
                            uriBuilder.appendQueryParameter(param.getKey(), param.getValue().toString());
                        }
                        Uri uri = uriBuilder.build();
                        value = uri.toString();
                    }
                    builder.appendQueryParameter(key, value);
                }
            }

            // The flag d=1 is added in cross-promo mode or when urlData sets debug to true.
            if ((isCrossPromoMode) || ConfigUtil.getBoolean(urlData, "debug", false)) {
                builder.appendQueryParameter("d", "1");
            }

            return builder.build();
        }

        return null;
    }
}
