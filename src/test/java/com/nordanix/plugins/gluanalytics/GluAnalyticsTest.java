/*
 * Tests the analytics SDK's core lifecycle through AnalyticsHarness: start, session start and
 * stop, restart, device identity, user and revenue ids, privacy switches, PPS/DPS values and
 * remote reconfiguration. Device identifiers are set up by writing Robolectric's Settings.Secure
 * before start. After each start the test reads three outputs: the bus messages the harness
 * captured in published, the summaries and JSON records per stream, and the harness's recorded
 * HTTP requests. Several tests restart the SDK to check which state carries over, such as the
 * stored device id or the saved remote config.
 */
package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import csdk.glucentralservices.kvstore.StringStore;
import csdk.glumarketing.util.JsonUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The analytics SDK's start, sessions, events, identity and privacy. */
@RunWith(RobolectricTestRunner.class)
public class GluAnalyticsTest {
    private final AnalyticsHarness h = new AnalyticsHarness();

    @Before
    public void setUp() throws Exception {
        h.setUp();
    }

    @After
    public void tearDown() {
        h.tearDown();
    }

    /**
     * Writes into Robolectric's simulated secure settings, where the SDK reads the Android id and
     * the Amazon advertising values; passing null clears a value before a restart.
     */
    private static void putSecure(String name, String value) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), name, value);
    }

    private List<String> last(List<String> list, int n) {
        return list.subList(list.size() - n, list.size());
    }

    @Test
    public void startWritesTheStartRecordsGetsSessionAndGeoAndKeepsTheDeviceIdAcrossARestart() throws Exception {
        // The lower-case Android id "a1b2c3" is expected back upper-cased as A1B2C3 in requests,
        // bus events and records.
        putSecure(Settings.Secure.ANDROID_ID, "a1b2c3");
        h.start();
        // The geo lookup completes asynchronously, so the test polls until a location is set
        // before checking it.
        h.await(() -> h.analytics.getGeoLocation() != null);

        assertEquals("DE", h.analytics.getGeoLocation().getIsoCode());
        // The IP address from the geo answer is also saved to the central StringStore.
        assertEquals("10.1.2.3", StringStore.get(StringStore.Key.LOCATION_IP_ADDRESS));
        assertTrue(h.requests.contains("/v1/sessions/games/covet_pps/devices/A1B2C3"));
        // The geo request carries the device id, user id, game name, revenue id and game id as
        // query parameters.
        assertTrue(h.requests.contains("/geo?s=A1B2C3&playerId=u1&gameName=covet&revId=" + h.ga().getRevenueIdentifier() + "&gameId=covet_pps"));
        // The first bus message is always the SDK's initialized event, and the device id event
        // comes right after it.
        assertEquals("#sdk.evt initialized {RevSDKVersion=r9, name=GluAnalytics, version=7.7.1-331fa57}", h.published.get(0));
        assertEquals("#csdk.gluAnalytics.evt analyticsDeviceID {id=A1B2C3, source=androidID}", h.published.get(1));
        assertTrue(h.published.contains("#csdk.gluAnalytics.evt sessionID {id=S-1}"));
        // A fresh start writes six records in this order; record 3 is SESSION_START, which the
        // next lines read.
        assertEquals(List.of("apa", "cpu", "evt APP_START APP APP_START", "evt SESSION_START APP SESSION_START", "pgr",
                "perf LAUNCH_OVERHEAD SDK"), h.summary("ana"));
        JSONObject start = h.records("ana").get(3);
        assertEquals("A1B2C3", start.getString("s"));
        assertEquals("u1", start.getString("uid"));
        assertEquals("covet", start.getString("game_name"));
        assertEquals("A1B2C3", start.getJSONObject("json_data").getString("android_id"));

        // Pause ends the session and appends exactly one SESSION_STOP record.
        h.publish("#eb.lifecycle", "pause");
        assertEquals(List.of("evt SESSION_STOP APP SESSION_STOP"), last(h.summary("ana"), 1));

        // A restart publishes destroyed and then reads the device id back from shared preferences
        // instead of deriving it again. Its records start with cpu, with no apa record this time.
        h.restart();
        assertTrue(h.published.contains("#sdk.evt destroyed {name=GluAnalytics}"));
        assertTrue(h.published.contains("#csdk.gluAnalytics.evt analyticsDeviceID {id=A1B2C3, source=sharedPreferences}"));
        assertEquals(List.of("evt SESSION_STOP APP SESSION_STOP", "cpu", "evt APP_START APP APP_START",
                "evt SESSION_START APP SESSION_START", "pgr", "perf LAUNCH_OVERHEAD SDK"), last(h.summary("ana"), 6));
    }

    @Test
    public void amazonIdWinsOverTheAndroidIdAndAStoredIdIsDroppedWhenTheAndroidIdChanges() throws Exception {
        putSecure(Settings.Secure.ANDROID_ID, "a1");
        // An Amazon advertising id beats the Android id: "amz-1" becomes AMID-AMZ-1 with source
        // amazonId.
        putSecure("advertising_id", "amz-1");
        putSecure("limit_ad_tracking", "1");
        h.start();
        assertTrue(h.published.contains("#csdk.gluAnalytics.evt analyticsDeviceID {id=AMID-AMZ-1, source=amazonId}"));
        // limit_ad_tracking=1 shows up as opt_out 1 in the SESSION_START record.
        assertEquals(1, h.records("ana").get(3).getJSONObject("json_data").getInt("opt_out"));

        // With the Android id changed and the Amazon values removed, the id stored at the first
        // start is dropped and B2 is derived fresh from the Android id.
        putSecure(Settings.Secure.ANDROID_ID, "b2");
        putSecure("advertising_id", null);
        putSecure("limit_ad_tracking", null);
        h.restart();
        assertTrue(h.published.contains("#csdk.gluAnalytics.evt analyticsDeviceID {id=B2, source=androidID}"));
    }

    @Test
    public void clientSdkCpuPerfAndRevenueEventsReachTheStreamWithUsageSharingFilteringClientEvents() throws Exception {
        // Without a userIdentifier in the runtime config, client events carry no uid unless their
        // data supplies one.
        h.runtimeConfig.remove("userIdentifier");
        // Events named in criticalEvents are still written after usage sharing is turned off.
        h.sdkConfig.put("criticalEvents", List.of("CRIT"));
        h.start();
        // A GAME event is written with i=SDK_CUSTOM and its map copied into json_data; value 5 is
        // appended to the summary.
        h.analytics.logEvent("LEVEL", "GAME", "UP", null, 5L, null, Map.of("k", "v"));
        h.publish("#csdk.gluAnalytics", "logEvent", "st1", "SDK", "st2", "X", "v", 3,
                "data", Map.of("gluCentralServicesUserID", "g1"));
        // Turning usage sharing off writes a PRIVACY USAGE_SHARING_DISABLED record. Non-critical
        // client events after it (DROPPED) are skipped, while CRIT, cpu, perf and revenue still
        // reach the stream.
        h.analytics.setCustomProperties(Map.of("usageSharing", false));
        h.analytics.logEvent("DROPPED", "GAME", null, null, null, null, null);
        h.analytics.logEvent("CRIT", "GAME", null, null, null, null, null);
        h.publish("#csdk.gluAnalytics", "logCpuEvent", "tier", 2);
        h.analytics.internal_perfEvent("LOAD", "SCENE", null, null, null, new HashMap<>(Map.of("ms", 120)));
        // 1.99 USD is written as 199 in the summary.
        h.analytics.internal_trackRevenueInUsd(1.99, "IAP", "google", "sku1", Map.of("ft", 2));

        List<String> summary = h.summary("ana");
        assertEquals(List.of("evt LEVEL GAME UP 5", "evt SDK X 3", "evt PRIVACY USAGE_SHARING_DISABLED", "evt CRIT GAME",
                "cpu SDK", "perf LOAD SCENE", "mtu IAP google sku1 199"), last(summary, 7));
        List<JSONObject> records = h.records("ana");
        JSONObject client = records.get(records.size() - 7);
        assertEquals("SDK_CUSTOM", client.getString("i"));
        assertEquals("v", client.getJSONObject("json_data").getString("k"));
        assertFalse(client.has("uid"));
        assertEquals("g1", records.get(records.size() - 6).getString("uid"));
        assertEquals("SDK_STANDARD", records.get(records.size() - 6).getString("i"));
        assertEquals(2, records.get(records.size() - 3).getJSONObject("json_data").getInt("tier"));
        // The perf record, second to last, gets unity_ver in its json_data.
        assertEquals("2022.3", records.get(records.size() - 2).getJSONObject("json_data").getString("unity_ver"));
    }

    @Test
    public void userAndRevIdChangesArePublishedOrphanRevIdIsLoggedOnceAndTheGettersAnswerOnTheBus() throws Exception {
        h.start();
        // The revenue id from start stays the same through the user id changes below and is
        // expected in each userIDChanged event.
        String startRevId = h.ga().getRevenueIdentifier();

        // setUserID is accepted on both the #sdk and the #csdk.gluAnalytics channels, and each
        // call publishes userIDChanged asynchronously.
        h.publish("#sdk", "setUserID", "id", "u2");
        h.await(() -> h.published.contains("#csdk.gluAnalytics.evt userIDChanged {revID=" + startRevId + ", userID=u2}"));
        h.publish("#csdk.gluAnalytics", "setUserID", "id", "u3");
        h.await(() -> h.published.contains("#csdk.gluAnalytics.evt userIDChanged {revID=" + startRevId + ", userID=u3}"));
        // The last pps record already carries the new user id u3.
        JSONObject player = h.records("pps").get(h.records("pps").size() - 1);
        assertEquals("u3", player.getString("uid"));

        h.publish("#csdk.gluAnalytics", "setRevID", "revID", "R2", "initialPlatform", "android");
        // Replacing the revenue id logs the start id as ORPHAN_REVID only once; the second
        // replacement adds no further orphan record.
        h.publish("#csdk.gluAnalytics", "setRevID", "revID", "R3", "initialPlatform", "android");
        h.publish("#eb.lifecycle", "pause");
        List<JSONObject> records = h.records("ana");
        JSONObject orphan = records.get(records.size() - 2);
        assertEquals("ORPHAN_REVID", orphan.getString("st2"));
        assertEquals(startRevId, orphan.getJSONObject("json_data").getString("revid"));
        assertEquals("SESSION_STOP", records.get(records.size() - 1).getString("n"));
        assertEquals(1, h.summary("ana").stream().filter(s -> s.contains("ORPHAN_REVID")).count());

        // Clearing the capture lets the expected list hold only the four getter answers, in
        // request order.
        h.published.clear();
        for (String getter : new String[]{"getAnalyticsDeviceID", "getRevenueID", "getSessionID", "getConfig"}) {
            h.publish("#csdk.gluAnalytics", getter);
        }
        // The session id is null because the pause above ended the session; the revenue id is the
        // last one set, R3.
        assertEquals(List.of("#csdk.gluAnalytics.evt analyticsDeviceID {id=" + h.ga().getAnalyticsDeviceIdentifier() + "}",
                "#csdk.gluAnalytics.evt revenueID {id=R3}", "#csdk.gluAnalytics.evt sessionID {id=null}",
                "#csdk.gluAnalytics.evt config {appName=covet, env=test}"), h.published);
        // Answering getConfig also leaves the environment name in StringStore.
        assertEquals("test", StringStore.get(StringStore.Key.ANALYTICS_ENV));
    }

    @Test
    public void psValuesAreWrittenAndForwardedAndTargetedAdsChangesAreLoggedPublishedAndShortCircuited() throws Exception {
        h.start();
        h.published.clear();
        // A PPS update is written to the pps stream with the current uid and publishes one
        // recordAnalyticsRequest event whose requestId is the record's generated req_id.
        h.publish("#csdk.gluAnalytics", "updatePPSValue", "field", "level", "type", "int", "val", "5", "agg", "upsert");
        // The DPS update, carrying its own requestId r1, is written too, yet it adds nothing to
        // published, which holds only the PPS event.
        h.publish("#csdk.gluAnalytics", "updateDPSValue", "field", "ram", "type", "int", "val", "4", "agg", "upsert", "requestId", "r1");
        List<String> pps = h.summary("pps");
        assertEquals(List.of("p_eng level PPS UPDATE covet_pps 5 int", "p_eng ram DPS UPDATE covet_pps 4 int"), last(pps, 2));
        JSONObject level = h.records("pps").get(pps.size() - 2);
        assertEquals("u1", level.getString("uid"));
        assertEquals("upsert", level.getString("su"));
        assertEquals(List.of("#csdk.gluAnalytics.evt recordAnalyticsRequest {association=PPS, fieldName=level, fieldType=int, "
                + "fieldValue=5, mapKeyName=null, requestId=" + level.getString("req_id") + ", writeOperation=upsert}"), h.published);

        // The false and true calls each log a PRIVACY record and write an internalTargetedAds DPS
        // value.
        h.publish("#csdk.gluAnalytics", "setEATargetedMarketing", "eaTargetedMarketing", "false");
        h.publish("#csdk.gluAnalytics", "setEATargetedMarketing", "eaTargetedMarketing", "true");
        // Once the user is marked under age, the next false call writes no record, publishes
        // nothing and only changes the custom property checked at the end.
        h.publish("#csdk.gluAnalytics", "setUserConsentAttributes", "underAge", "true");
        h.publish("#csdk.gluAnalytics", "setEATargetedMarketing", "eaTargetedMarketing", "false");
        h.publish("#eb.lifecycle", "pause");

        assertEquals(List.of("evt PRIVACY INTERNAL_TARGETED_ADS_DISABLED", "evt PRIVACY INTERNAL_TARGETED_ADS_ENABLED",
                "evt SESSION_STOP APP SESSION_STOP"), last(h.summary("ana"), 3));
        assertEquals(List.of("p_eng internalTargetedAds DPS UPDATE covet_pps false bool",
                "p_eng internalTargetedAds DPS UPDATE covet_pps true bool"), last(h.summary("pps"), 2));
        // The last message captured is still internalTargetedAdsOn from the true call, so neither
        // the under-age false call nor the pause published on the captured channels.
        assertEquals("#csdk.gluAnalytics.evt internalTargetedAdsOn {}", h.published.get(h.published.size() - 1));
        assertEquals(false, h.analytics.getCustomProperties().get("internalTargetedAds"));
    }

    @Test
    public void aReconfigureIsSavedAndUsedAtTheNextStart() throws Exception {
        h.start();
        // A copy of the harness's SDK config with only appName changed, wrapped in the
        // csdk/gluAnalytics envelope that reconfigure expects.
        Map<String, Object> sdk = new HashMap<>(h.sdkConfig);
        sdk.put("appName", "covet2");
        String json = JsonUtil.toJson(Map.of("csdk", Map.of("gluAnalytics", sdk)));
        h.publish("#csdk.gluAnalytics", "reconfigure", "jsonConfig", json);
        // Reconfigure persists the JSON to the cache file gasdkrmtcfg.
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gasdkrmtcfg").isFile());

        // The next start loads that saved file, so the application name becomes covet2.
        h.restart();
        assertEquals("covet2", h.ga().getAnalyticsApplicationName());
    }
}
