/*
 * Tests that the ads object built by GluAdsFactory runs load and show through the suppression
 * rules from its config before any network is reached. Each call first sets a "level" custom
 * property and then loads or shows. The test reads two things: the listener events in Ads.Events,
 * where suppressed or not-ready outcomes appear with their reason, and the calls that reach the
 * shared recording network. The main looper is idled after each call so that all posted work has
 * run.
 */
package csdk.gluads.impl;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import csdk.gluads.GluAdsFactory;
import csdk.gluads.IAdvertising;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testsupport.Ads;

/** Native's load and show of the created ads pass the suppression rules script first. */
@RunWith(RobolectricTestRunner.class)
public class SuppressionRulesProxyTest {
    /**
     * Interstitial load and show are blocked while level < 3. Rewarded interstitials have only a
     * load rule, and the banner rule uses the operator "~", which these tests show does not block.
     */
    private static final String RULES = "\"suppressionRules\":{"
            + "\"interstitial\":{\"load\":[{\"param\":\"level\",\"op\":\"<\",\"value\":3}],"
            + "\"show\":[{\"param\":\"level\",\"op\":\"<\",\"value\":3}]},"
            + "\"rewardedInterstitial\":{\"load\":[{\"param\":\"level\",\"op\":\"<\",\"value\":3}]},"
            + "\"banner\":{\"load\":[{\"param\":\"level\",\"op\":\"~\",\"value\":3}]}}";
    private IAdvertising ads;
    private final Ads.Events events = new Ads.Events();
    private final Ads.Network network = new Ads.Network();

    @After
    public void tearDown() {
        // Each test creates ads, so destroy is always needed; idling runs the destroy work before
        // the next test.
        ads.destroy();
        shadowOf(getMainLooper()).idle();
    }

    private void create(String disabled) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The caller's text is spliced into the disabled object, for example
        // ",\"suppressionRules\":true"; configUpdate is disabled so this JSON is used at once.
        ads = new GluAdsFactory().createAdvertising(() -> activity, "{\"csdk\":{\"gluAds\":{" + RULES
                + ",\"disabled\":{\"configUpdate\":true" + disabled + "}}}}", Map.of());
        ads.setAdvertisingListener(events);
        // One recording network serves all three ad types, so its call list shows every request
        // that passed the rules.
        Ads.impl(ads).setComponentHandlers(Map.of("interstitial", network, "rewardedInterstitial", network,
                "banner", network));
    }

    private void call(boolean show, String adType, int level) {
        // The level is set before every call because the rules compare against the current custom
        // property.
        ads.setCustomProperties(Map.of("level", level));
        if (show) ads.show(adType, "menu", null); else ads.load(adType, "menu", null);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void rulesDecideInterstitialLoadAndShowWhileOtherTypesAndScriptErrorsPass() throws Exception {
        create("");

        // Level 1 < 3 suppresses the load: the listener gets loadStarted with "Load suppressed"
        // and the network sees nothing.
        call(false, "interstitial", 1);
        // Level 5 passes, and the load reaches the network with no listener event from the test
        // double.
        call(false, "interstitial", 5);
        network.loaded = true;
        // With the network reporting loaded, a second load only reports loadFinished and does not
        // call the network again.
        call(false, "interstitial", 5);
        call(true, "interstitial", 5);
        // Show at level 1 is suppressed, while the show at level 5 before it reached the network.
        call(true, "interstitial", 1);
        // The rewarded interstitial load at level 1 still reaches the network despite its rule.
        call(false, "rewardedInterstitial", 1);
        network.loaded = false;
        call(false, "banner", 1);
        // The banner load passes the "~" rule. The show then fails with "Not ready" because the
        // network reports nothing loaded.
        call(true, "banner", 1);

        assertEquals(List.of("interstitial menu loadStarted Load suppressed", "interstitial menu loadFinished",
                "interstitial menu showStarted Show suppressed", "banner menu showStarted Not ready"), events.list);
        assertEquals(List.of("load interstitial menu", "show interstitial menu", "load rewardedInterstitial menu",
                "load banner menu"), network.calls);
    }

    @Test
    public void aNullCustomPropertyIsRemovedAndTheOthersStillApply() throws Exception {
        create("");
        call(false, "interstitial", 1);
        Map<String, Object> properties = new HashMap<>();
        properties.put("level", 5);
        // A null value is removed from the custom properties rather than failing the whole update,
        // so level=5 still applies.
        properties.put("segment", null);
        ads.setCustomProperties(properties);
        ads.load("interstitial", "menu", null);
        shadowOf(getMainLooper()).idle();

        // Only the first, level 1 load is suppressed; the second load reaches the network without
        // a listener event.
        assertEquals(List.of("interstitial menu loadStarted Load suppressed"), events.list);
        assertEquals(List.of("load interstitial menu"), network.calls);
    }

    @Test
    public void disabledSuppressionRulesPassEverything() throws Exception {
        // With suppressionRules disabled, level 1 load and show both go straight to the network
        // and raise no suppression event.
        create(",\"suppressionRules\":true");

        call(false, "interstitial", 1);
        call(true, "interstitial", 1);

        assertEquals(List.of(), events.list);
        assertEquals(List.of("load interstitial menu", "show interstitial menu"), network.calls);
    }
}
