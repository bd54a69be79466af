/*
 * Checks that enabling Google Pay web view support gives third-party cookies to UniWebView
 * instances in the activity's view tree, both those already attached and those added later, while
 * plain WebViews get nothing. It also checks that after disable no newly added view is configured.
 * A recording cookie manager is put into Robolectric's ShadowCookieManager, so each accepting call
 * is captured in order and the list can be compared after each step.
 */
package com.gartenia.covetHome.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.onevcat.uniwebview.UniWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCookieManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import testsupport.Launch;

@RunWith(RobolectricTestRunner.class)
public class GooglePayWebViewSupportTest {
    /** Robolectric's cookie manager drops third-party settings: this one keeps the web views given them. */
    static class Cookies extends RoboCookieManager {
        /**
         * Views given third-party cookies, in call order; calls with accept false are dropped, so
         * the list only grows.
         */
        final List<WebView> thirdParty = new ArrayList<>();

        @Override
        public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
            if (accept) thirdParty.add(webView);
        }
    }

    @Test
    public void uniWebViewsPresentAndAddedLaterAreConfiguredUntilDisabled() throws Exception {
        Launch.freshProcess();
        Activity activity = Launch.launcher().get();
        Cookies cookies = new Cookies();
        // The shadow's manager is a static field, so reflection sets it with a null target; from
        // then on CookieManager calls reach the recording instance.
        Field field = ShadowCookieManager.class.getDeclaredField("cookieManager");
        field.setAccessible(true);
        field.set(null, cookies);
        FrameLayout root = new FrameLayout(activity);
        WebView uni = new UniWebView(activity);
        root.addView(uni);
        root.addView(new WebView(activity));
        activity.setContentView(root);

        GooglePayWebViewSupport.enable(activity, true);
        // Idle the main looper so any work that enable posts has run before the first check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(uni), cookies.thirdParty);

        FrameLayout popup = new FrameLayout(activity);
        WebView later = new UniWebView(activity);
        popup.addView(later);
        root.addView(popup);
        // No looper idle comes before this check: a UniWebView nested in a container added under
        // root is expected to be configured as it is attached.
        assertEquals(List.of(uni, later), cookies.thirdParty);

        GooglePayWebViewSupport.disable(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // After disable, a UniWebView attached under the same popup must not be added, so the list
        // stays at two.
        popup.addView(new UniWebView(activity));
        assertEquals(List.of(uni, later), cookies.thirdParty);
    }
}
