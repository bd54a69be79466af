package com.gartenia.covetHome.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Enables Payment Request (Google Pay) support in the uniwebview-backed
 * Android WebViews of an activity's window.
 *
 * <h3>How it works</h3>
 * <ol>
 *   <li>{@link #enable(Activity, boolean)} installs an
 *       {@link ViewGroup.OnHierarchyChangeListener} on the activity's decor
 *       view plus every container it already contains. Whenever a view is
 *       added anywhere in the hooked hierarchy, the new views are scanned and
 *       any uniwebview {@code WebView} is configured immediately. WebViews
 *       already present are configured with a short retry loop.</li>
 *   <li>{@link #disable(Activity)} removes every installed hierarchy
 *       listener and disarms the reaction step.</li>
 * </ol>
 */
public final class GooglePayWebViewSupport {

    private static final String TAG = "GooglePayWebViewSupport";

    /** uniwebview WebViews use packages named com.onevcat.uniwebview.* */
    private static final String UNIWEBVIEW_PACKAGE_PREFIX =
            "com.onevcat.uniwebview.";

    private static final int MAX_ATTEMPTS = 20;
    private static final long RETRY_DELAY_MS = 50L;

    /** Containers that carry the hierarchy listener. */
    private static final Map<ViewGroup, Boolean> sHookedContainers =
            Collections.synchronizedMap(new WeakHashMap<ViewGroup, Boolean>());

    /**
     * Whether the reaction step should configure newly added WebViews. Set by
     * {@link #enable(Activity, boolean)} and cleared by
     * {@link #disable(Activity)}.
     */
    private static volatile boolean sArmed = false;

    /**
     * Written by enable on the calling thread and read by the listener on the UI thread.
     */
    private static volatile boolean sAcceptThirdPartyCookies = false;

    private static final ViewGroup.OnHierarchyChangeListener sHierarchyListener =
            new ViewGroup.OnHierarchyChangeListener() {

                @Override
                public void onChildViewAdded(View parent, View child) {
                    // Read on every add, so disable takes effect at once, even before the
                    // listeners are detached.
                    if (!sArmed) {
                        return;
                    }
                    // A new container may itself receive children later — watch it too.
                    if (child instanceof ViewGroup) {
                        // Recursive hooking covers a whole subtree added in one call.
                        hookHierarchy(child);
                    }
                    // A WebView may have been added directly, or may be a
                    // descendant of `child` — check both.
                    List<WebView> found = new ArrayList<WebView>();
                    // This runs inside addView, so the settings are in place before the new
                    // WebView can start loading.
                    collectWebViews(child, found);
                    for (WebView webView : found) {
                        if (apply(webView, sAcceptThirdPartyCookies)) {
                            Log.d(TAG, "Pop-up WebView configured synchronously before its load started.");
                        }
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            };

    private GooglePayWebViewSupport() {
    }

    /**
     * Arms the hierarchy reaction step and configures any WebViews already
     * present in the activity's window.
     *
     * @param activity the activity whose window hierarchy should be observed
     *                 and scanned.
     * @param acceptThirdPartyCookies also set
     *                 {@link CookieManager#setAcceptThirdPartyCookies} on the
     *                 configured WebViews.
     */
    public static void enable(final Activity activity,
                              final boolean acceptThirdPartyCookies) {
        if (activity == null) {
            Log.w(TAG, "Cannot enable PaymentRequest: activity is null.");
            return;
        }
        // Unsupported WebViews are still processed so third-party cookies can be set.
        boolean supported = WebViewFeature.isFeatureSupported(WebViewFeature.PAYMENT_REQUEST);
        if (!supported) {
            Log.w(TAG, "PaymentRequest is not supported by the installed Android WebView.");
        }
        // Set before posting so the listener is already armed when the hooks are installed.
        sAcceptThirdPartyCookies = acceptThirdPartyCookies;
        sArmed = true;
        Log.d(TAG, "enable: paymentRequestSupported=" + supported
                + ", acceptThirdPartyCookies=" + acceptThirdPartyCookies);

        // The view hierarchy and its listeners may only be touched on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hook every container in the live hierarchy. Containers added
                // later are hooked by sHierarchyListener.
                int before = sHookedContainers.size();
                View content = activity.getWindow().getDecorView();
                hookHierarchy(content);
                Log.d(TAG, "Hierarchy listener installed on "
                        + (sHookedContainers.size() - before)
                        + " new container(s).");
                applyWithRetry(activity, acceptThirdPartyCookies, 1);
            }
        });
    }

    /**
     * Disarms the hierarchy reaction and removes every installed listener.
     *
     * @param activity the activity that was previously enabled.
     */
    public static void disable(Activity activity) {
        sArmed = false;
        Log.d(TAG, "disable: hierarchy listener disarmed.");
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (sHookedContainers) {
                    int count = sHookedContainers.size();
                    for (ViewGroup container : sHookedContainers.keySet()) {
                        // Clears whatever listener the container has at this point, not only this
                        // class's.
                        container.setOnHierarchyChangeListener(null);
                    }
                    sHookedContainers.clear();
                    Log.d(TAG, "Hierarchy listener detached from " + count + " container(s).");
                }
            }
        });
    }

    /**
     * Installs {@link #sHierarchyListener} on the given view if it is a
     * {@link ViewGroup} and recurses into its children. Containers already
     * hooked are not re-registered.
     */
    private static void hookHierarchy(View view) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) view;
        // put returns null only for a new key, so each container gets the listener once.
        // setOnHierarchyChangeListener replaces any listener the container already had.
        if (sHookedContainers.put(parent, Boolean.TRUE) == null) {
            parent.setOnHierarchyChangeListener(sHierarchyListener);
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            hookHierarchy(parent.getChildAt(i));
        }
    }

    /**
     * Scans the activity's window for WebViews and configures them, retrying
     * briefly while none are found yet.
     */
    private static void applyWithRetry(final Activity activity,
                                       final boolean acceptThirdPartyCookies,
                                       final int attempt) {
        View decorView = activity.getWindow().getDecorView();
        List<WebView> pending = new ArrayList<WebView>();
        collectWebViews(decorView, pending);

        // At most 20 attempts 50 ms apart, about 950 ms in all. The loop stops at the first scan
        // that finds any WebView, even if none is uniwebview, and it does not check sArmed.
        if (pending.isEmpty()) {
            if (attempt >= MAX_ATTEMPTS) {
                Log.w(TAG, "No WebView found after " + attempt
                        + " attempts; PaymentRequest not enabled.");
                return;
            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyWithRetry(activity, acceptThirdPartyCookies, attempt + 1);
                }
            }, RETRY_DELAY_MS);
            return;
        }

        for (WebView webView : pending) {
            apply(webView, acceptThirdPartyCookies);
        }
        Log.d(TAG, "PaymentRequest enabled on " + pending.size()
                + " WebView(s) (attempt " + attempt + ").");
    }

    /**
     * Configures a single WebView if it is a uniwebview WebView.
     *
     * @return {@code true} if the WebView was a uniwebview WebView and was
     *         configured; {@code false} for any other WebView.
     */
    private static boolean apply(WebView webView,
                                 boolean acceptThirdPartyCookies) {
        // Matched by runtime class name, so WebViews of classes outside that package are left
        // untouched.
        if (!webView.getClass().getName().startsWith(UNIWEBVIEW_PACKAGE_PREFIX)) {
            return false;
        }
        boolean applied = false;
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PAYMENT_REQUEST)) {
            WebSettingsCompat.setPaymentRequestEnabled(webView.getSettings(), true);
            applied = true;
        }
        if (acceptThirdPartyCookies) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        Log.d(TAG, "Applied Google Pay settings to " + webView.getClass().getSimpleName()
                + ": paymentRequest=" + applied + ", thirdPartyCookies=" + acceptThirdPartyCookies);
        // True even when PAYMENT_REQUEST is unsupported and only cookies were set.
        return true;
    }

    /** Depth-first collection of every WebView in a view subtree. */
    private static void collectWebViews(View view, List<WebView> out) {
        // A WebView's own children are not searched.
        if (view instanceof WebView) {
            out.add((WebView) view);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectWebViews(group.getChildAt(i), out);
            }
        }
    }
}
