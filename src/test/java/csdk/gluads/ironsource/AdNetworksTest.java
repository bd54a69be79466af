/*
 * Tests the ad networks behind the ads object as GluAdsFactory builds it from one config.
 * Interstitial and rewarded interstitial go to ironSource/LevelPlay, the offer wall to Tapjoy and
 * native ads to Anzu. setUp resets the static state of the LevelPlay and Tapjoy test doubles,
 * creates the ads with runtime privacy flags and waits on Ads.delegate. The tests then check the
 * privacy values each network received, the order of listener events through load and show,
 * placement mapping, reward parsing, frequency capping, and the adapter and ad-quality hooks.
 */
package csdk.gluads.ironsource;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.RequestConfiguration;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;

import csdk.gluads.GluAdsFactory;
import csdk.gluads.IAdvertising;
import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.util.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import testsupport.Ads;

/** The ad networks behind the ads created as native creates them: ironSource/LevelPlay, Tapjoy, Anzu. */
@RunWith(RobolectricTestRunner.class)
public class AdNetworksTest {
    /**
     * "*" is each mapping's fallback location. A reward is written as "name,amount". Rewarded
     * interstitials are capped to one show per 60 seconds, and configUpdate is disabled so this
     * JSON applies without a bus round-trip.
     */
    private static final String CONFIG = "{\"csdk\":{\"gluAds\":{"
            + "\"components\":{\"interstitial\":\"ironSource\",\"rewardedInterstitial\":\"ironSource\","
            + "\"offerWall\":\"tapjoy\",\"nativeAd\":\"anzu\"},"
            + "\"ironSource\":{\"appKey\":\"app-1\",\"interstitialAdUnitId\":\"int-1\",\"rewardedInsterstitialAdUnitId\":\"rv-1\","
            + "\"interstitialPlacementMapping\":{\"*\":\"DefaultInterstitial\",\"menu\":\"MenuInterstitial\"},"
            + "\"rewardedInterstitialPlacementMapping\":{\"*\":\"DefaultRewarded\"},"
            + "\"rewards\":{\"shop\":\"gems,5\"},\"enableGoogleTestAds\":true},"
            + "\"tapjoy\":{\"sdkKey\":\"tj-1\",\"offerWallPlacementMapping\":{\"*\":\"OfferWall\",\"store\":\"StoreWall\"}},"
            + "\"anzu\":{\"appKey\":\"anzu-1\"},"
            + "\"frequency\":{\"rewardedInterstitial\":{\"*\":{\"intervalInSec\":60}}},"
            + "\"disabled\":{\"privacyFlagsInRTConfig\":false,\"configUpdate\":true,\"setUIDFromRTConf\":false,\"vungle\":true}}}}";
    private final Ads.Events events = new Ads.Events();
    private Activity activity;
    private IAdvertising ads;

    @Before
    public void setUp() throws Exception {
        // These test doubles keep static state, so it is reset before each creation to make init
        // and session checks reflect only this test.
        LevelPlay.metaData.clear();
        LevelPlay.initRequest = null;
        LevelPlay.initialized = false;
        Tapjoy.sdkKey = null;
        Tapjoy.sessionStarted = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The runtime map carries CCPA opt-out, teen and two ids: userID goes to LevelPlay's init,
        // userIdentifier to ad quality.
        ads = new GluAdsFactory().createAdvertising(() -> activity, CONFIG, Map.of("userID", "user-7",
                "ccpaApplies", true, "ccpaOptOut", true, "teen", true, "userIdentifier", "uid-3"));
        ads.setAdvertisingListener(events);
        // Called before the tests proceed, so they run against the delegate created from this
        // config.
        Ads.delegate(ads);
    }

    @After
    public void tearDown() {
        ads.destroy();
        shadowOf(getMainLooper()).idle();
    }

    private void call(boolean show, String adType, String location) {
        if (show) ads.show(adType, location, null); else ads.load(adType, location, null);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void privacyThenLevelPlayInitWithAppKeyAndUserAndTapjoyConnect() throws Exception {
        // LevelPlay answers init on the main looper, which the factory's worker may reach late.
        for (int i = 0; i < 500 && events.list.isEmpty(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one sdkInitialized event is expected, from ironSource at location "*".
        assertEquals(List.of("ironSource * sdkInitialized {mediationNetwork=ironSource}"), events.list);
        assertEquals("app-1", LevelPlay.initRequest.appKey);
        assertEquals("user-7", LevelPlay.initRequest.userId);
        // The CCPA opt-out gives LevelPlay do_not_sell and the "LDU" option for Facebook. teen
        // marks AppLovin age-restricted but leaves AdMob's child flag false.
        assertEquals("true", LevelPlay.metaData.get("do_not_sell"));
        assertEquals("true", LevelPlay.metaData.get("AppLovin_AgeRestrictedUser"));
        assertEquals("false", LevelPlay.metaData.get("AdMob_TFCD"));
        assertArrayEquals(new String[] {"LDU"}, AdSettings.dataProcessingOptions);
        assertEquals("tj-1", Tapjoy.sdkKey);
        assertTrue(Tapjoy.sessionStarted);
        // The same flags give Tapjoy the US privacy string "1YY-" and opt out its advertising id.
        assertEquals("1YY-", Tapjoy.getPrivacyPolicy().usPrivacy);
        assertEquals(Boolean.TRUE, Tapjoy.advertisingIdOptedOut);

        // A later consent update on the bus marking the user under age switches AdMob's child flag
        // on and turns the Tapjoy string into "1---".
        GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAds",
                "updateGDPRConsentStatus", "@test.consent", Map.of("underAgeUser", true, "userID", "user-7")));
        assertEquals("true", LevelPlay.metaData.get("AdMob_TFCD"));
        assertEquals("1---", Tapjoy.getPrivacyPolicy().usPrivacy);
    }

    @Test
    public void loadThenShowOfEachNetworkGivesItsPlacementEventsInOrder() {
        events.list.clear();
        assertFalse(ads.isLoaded("interstitial", "menu", null));
        call(false, "interstitial", "menu");
        // isLoaded follows the interstitial state: true after the load, false again once it is
        // shown.
        assertTrue(ads.isLoaded("interstitial", "menu", null));
        call(true, "interstitial", "menu");
        assertFalse(ads.isLoaded("interstitial", "menu", null));
        call(false, "rewardedInterstitial", "shop");
        call(true, "rewardedInterstitial", "shop");
        // The second rewarded load finishes but the show is capped within the 60-second interval.
        // isLoaded reports false meanwhile.
        call(false, "rewardedInterstitial", "shop");
        assertFalse(ads.isLoaded("rewardedInterstitial", "shop", null));
        call(true, "rewardedInterstitial", "shop");
        call(false, "nativeAd", "lobby");
        call(true, "nativeAd", "lobby");
        // offerWallShowWhenReady from marketing loads the store placement and then shows it,
        // giving all four offer wall events.
        GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAds",
                "offerWallShowWhenReady", "@csdk.gluMarketing", Map.of("placement", "store")));
        shadowOf(getMainLooper()).idle();

        // Rewarded "shop" pays "gems,5" as reward=gems and amount=5. The capped show ends at
        // showStarted with "Capped" and no showFinished.
        assertEquals(List.of(
                "interstitial menu loadStarted", "interstitial menu loadFinished",
                "interstitial menu showStarted", "interstitial menu showFinished",
                "rewardedInterstitial shop loadStarted", "rewardedInterstitial shop loadFinished",
                "rewardedInterstitial shop showStarted",
                "rewardedInterstitial shop showFinished {reward=gems, amount=5}",
                "rewardedInterstitial shop loadStarted", "rewardedInterstitial shop loadFinished",
                "rewardedInterstitial shop showStarted Capped",
                "nativeAd lobby loadStarted", "nativeAd lobby loadFinished",
                "nativeAd lobby showStarted", "nativeAd lobby showFinished",
                "offerWall store loadStarted", "offerWall store loadFinished",
                "offerWall store showStarted", "offerWall store showFinished"), events.list);
        // "menu" maps to MenuInterstitial, while "shop" has no entry and falls back to
        // DefaultRewarded.
        assertEquals(List.of("MenuInterstitial", "DefaultRewarded"),
                LevelPlayInterstitialAd.shown.subList(LevelPlayInterstitialAd.shown.size() - 2, LevelPlayInterstitialAd.shown.size()));
        assertEquals("StoreWall", TJPlacement.shown.get(TJPlacement.shown.size() - 1));
    }

    @Test
    public void eachOfferWallLocationLoadsAndShowsItsOwnPlacement() {
        // Loading "store" first shows that each location keeps its own loaded state.
        call(false, "offerWall", "store");
        events.list.clear();
        assertFalse(ads.isLoaded("offerWall", "lobby", null));
        // Showing "lobby" before it is loaded triggers its load first and uses the "*" placement
        // OfferWall.
        call(true, "offerWall", "lobby");
        assertEquals("OfferWall", TJPlacement.shown.get(TJPlacement.shown.size() - 1));
        assertTrue(ads.isLoaded("offerWall", "store", null));
        // "store" is already loaded, so its show has no load events and uses StoreWall.
        call(true, "offerWall", "store");
        assertEquals("StoreWall", TJPlacement.shown.get(TJPlacement.shown.size() - 1));
        assertEquals(List.of("offerWall lobby loadStarted", "offerWall lobby loadFinished",
                "offerWall lobby showStarted", "offerWall lobby showFinished",
                "offerWall store showStarted", "offerWall store showFinished"), events.list);
    }

    @Test
    public void hooksForAdaptersAndAdQuality() {
        // The Vungle adapter is disabled by "vungle":true in the config, and the AppLovin adapter
        // is disabled as well, while AdMob stays enabled.
        assertTrue(EAIronSource.adapterDisabled("com.ironsource.adapters.vungle.VungleAdapter"));
        assertTrue(EAIronSource.adapterDisabled("com.ironsource.adapters.applovin.AppLovinAdapter"));
        assertFalse(EAIronSource.adapterDisabled("com.ironsource.adapters.admob.AdMobAdapter"));
        // With enableGoogleTestAds on, AdMob load requests get this device's AdMob test id.
        assertEquals(List.of(Common.getAdMobTestDeviceID(activity)),
                EAIronSource.onAdMobLoadRequest(new RequestConfiguration.Builder()).testDeviceIds);

        // Ad quality starts with the runtime userIdentifier. A new identifier replaces it, while
        // an empty string leaves user-9 in place.
        assertEquals("uid-3", IronSourceAdQuality.getInstance().userId);
        ads.setUserIdentifier("user-9", null);
        ads.setUserIdentifier("", null);
        assertEquals("user-9", IronSourceAdQuality.getInstance().userId);
    }
}
