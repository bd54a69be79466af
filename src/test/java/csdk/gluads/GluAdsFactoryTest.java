/*
 * Tests GluAdsFactory.createAdvertising, the single entry point native code uses to build the ads
 * object and later destroy it. A shared-bus subscriber records every #sdk.evt and #csdk.gluAds.evt
 * message as "channel action data". The tests cover three things: how the config reaches the
 * returned QueuingAdvertising, how runtime privacy flags are passed to the LevelPlay and Tapjoy
 * test doubles, and what destroy releases. LevelPlay's metadata is static, so it is cleared before
 * each test.
 */
package csdk.gluads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.tapjoy.TJStatus;
import com.tapjoy.Tapjoy;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayPrivacySettings;

import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.impl.QueuingAdvertising;
import csdk.gluads.jsevaluator.JsEvaluator;
import csdk.gluads.util.Futures;
import csdk.glumarketing.eventbus.GluEventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import testsupport.Ads;

/** Native creates the ads with new GluAdsFactory().createAdvertising and later destroys them. */
@RunWith(RobolectricTestRunner.class)
public class GluAdsFactoryTest {
    /**
     * GluEventBus.SHARED is process-wide, so the subscription is removed in tearDown to keep later
     * tests from recording into this list.
     */
    private final GluEventBus bus = GluEventBus.SHARED;
    /**
     * Synchronized because bus handlers may add entries from a thread other than the one running
     * the assertions.
     */
    private final List<String> published = Collections.synchronizedList(new ArrayList<String>());
    private Object token;
    private Activity activity;
    private IAdvertising ads;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Listens only on the SDK and ads event channels and formats each event as "channel action
        // data" for string comparison.
        token = bus.subscribe(GluEventBus.GLOBAL_TOKEN, "@test.host", List.of("#sdk.evt", "#csdk.gluAds.evt"),
                (b, t, id, evt) -> published.add(evt.channel + " " + evt.action + " " + evt.data));
        // LevelPlay.metaData is a static map on the test double and would otherwise keep flags set
        // by earlier tests.
        LevelPlay.metaData.clear();
    }

    @After
    public void tearDown() {
        // Tests that destroy the ads themselves set the field to null so they are not destroyed
        // twice.
        if (ads != null) ads.destroy();
        bus.unsubscribe(token);
    }

    private IAdvertising create(String json, Map<String, Object> runtime) {
        // Keeps the created object in the field so tearDown can destroy it.
        return ads = new GluAdsFactory().createAdvertising(() -> activity, json, runtime);
    }

    @Test
    public void createsQueuingAdsThatGetTheConfigOverTheBusAndHandTheRuntimePrivacyToEachNetwork() throws Exception {
        // Routes interstitials to ironSource and the offer wall to Tapjoy, with
        // privacyFlagsInRTConfig not disabled, so privacy comes from the runtime map.
        String json = "{\"csdk\":{\"gluAds\":{"
                + "\"components\":{\"interstitial\":\"ironSource\",\"offerWall\":\"tapjoy\"},"
                + "\"ironSource\":{\"appKey\":\"app-1\"},"
                + "\"tapjoy\":{\"sdkKey\":\"tj-1\",\"offerWallPlacementMapping\":{\"*\":\"Default\"}},"
                + "\"disabled\":{\"privacyFlagsInRTConfig\":false}}}}";
        IAdvertising created = create(json, Map.of("gdprApplies", true, "hasConsent", false,
                "underAgeUser", true, "userID", "user-7"));

        assertTrue(created instanceof QueuingAdvertising);
        // Before any config arrives, the only message is configRequested, which carries the
        // factory's own JSON config.
        assertEquals(1, published.size());
        assertTrue(published.get(0), published.get(0).startsWith("#csdk.gluAds.evt configRequested {jsonConfig={"));

        // A remote reconfigure on the bus supplies the config the queuing wrapper is waiting for.
        bus.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAds", "reconfigure", "@test.host",
                Map.of("jsonConfig", json, "source", "remote")));
        Ads.delegate(created);

        assertTrue(published.toString(), published.contains(
                "#sdk.evt initialized {name=GluAds, version=8.5.0-f320aa2}"));
        // underAgeUser=true sets both AdMob child flags, the COPPA flag, the Child segment and
        // Tapjoy's below-consent-age flag. hasConsent=false becomes a false consent for LevelPlay
        // and Tapjoy.
        assertEquals("true", LevelPlay.metaData.get("AdMob_TFCD"));
        assertEquals("true", LevelPlay.metaData.get("AdMob_TFUA"));
        assertEquals(Boolean.FALSE, LevelPlay.consent);
        assertEquals(Boolean.TRUE, LevelPlayPrivacySettings.coppa);
        assertEquals("Child", LevelPlay.segment.segmentName);
        assertEquals("user-7", LevelPlay.initRequest.userId);
        assertEquals(TJStatus.TRUE, Tapjoy.getPrivacyPolicy().belowConsentAge);
        assertEquals(TJStatus.TRUE, Tapjoy.getPrivacyPolicy().subjectToGDPR);
        assertEquals(TJStatus.FALSE, Tapjoy.getPrivacyPolicy().userConsent);
        // With these flags Tapjoy's US privacy string is "1---".
        assertEquals("1---", Tapjoy.getPrivacyPolicy().usPrivacy);
    }

    @Test
    public void aDisabledConfigGivesTheDummyAfterTheConfigTimeout() throws Exception {
        // ads are disabled and the config update times out after 1 second.
        IAdvertising created = create("{\"csdk\":{\"disabled\":{\"gluAds\":true},"
                + "\"gluAds\":{\"configUpdate\":{\"timeoutInSec\":1}}}}", Map.of());
        // Advancing the main looper by that 1 second lets the timeout fire with no config
        // received.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(Ads.delegate(created) instanceof DummyAdvertising);
        // The delegate falls back to the dummy, and no initialized event is published;
        // configRequested remains the only message.
        assertEquals(1, published.size());
    }

    @Test
    public void destroyReleasesTheEvaluatorAndTheComponentsAndPublishesDestroyed() throws Exception {
        // With configUpdate disabled, the factory uses the given JSON directly instead of asking
        // over the bus.
        IAdvertising created = create("{\"csdk\":{\"gluAds\":{\"disabled\":{\"configUpdate\":true}}}}", Map.of());
        AdvertisingImpl impl = Ads.impl(created);
        Ads.Network network = new Ads.Network();
        // A recording network stands in for the interstitial component so destroy's call can be
        // seen.
        impl.setComponentHandlers(Map.of("interstitial", network));
        // The evaluator and its standard-objects scope are private, so reflection reads them
        // before destroy to check afterwards that destroy cleared the scope.
        Field evaluatorField = Ads.delegate(created).getClass().getDeclaredField("mJsEvaluator");
        evaluatorField.setAccessible(true);
        JsEvaluator evaluator = (JsEvaluator) evaluatorField.get(Ads.delegate(created));
        Field scope = JsEvaluator.class.getDeclaredField("mStandardObjects");
        scope.setAccessible(true);

        created.destroy();
        // Cleared so tearDown does not destroy a second time.
        ads = null;
        // Runs the destroy work posted to the main looper before the checks.
        shadowOf(getMainLooper()).idle();

        assertNull(scope.get(evaluator));
        assertEquals(List.of("destroy"), network.calls);
        assertEquals("#sdk.evt destroyed {name=GluAds}", published.get(published.size() - 1));
    }

    @Test
    public void aCancelledSettableFutureReportsItselfCancelled() throws Exception {
        Futures.SettableFuture<String> future = Futures.settable();
        assertFalse(future.isCancelled());

        // cancel returns true on a pending future, which then reports itself both done and
        // cancelled.
        assertTrue(future.cancel(true));

        assertTrue(future.isDone());
        assertTrue(future.isCancelled());
    }
}
