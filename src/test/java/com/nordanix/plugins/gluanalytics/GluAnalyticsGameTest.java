/*
 * Tests the game-facing commands of the analytics SDK end to end: each command is published on the
 * shared event bus through AnalyticsHarness, and the test reads back what the SDK wrote. The
 * harness exposes two kinds of output per stream ("ana" for analytics, "pps" for player and
 * marketing attributes): a one-line summary per record and the raw JSON records. Those records are
 * checked from the end of the list, because start-up records come first. Firebase calls are
 * captured in the static FirebaseAnalytics.calls list, and performance samples are timed against
 * Robolectric's main looper clock.
 */
package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Game, ad and cross-promo events, Firebase, performance samples, Pinpoint attributes. */
@RunWith(RobolectricTestRunner.class)
public class GluAnalyticsGameTest {
    /**
     * One harness per test instance, so each test gets its own started SDK, bus subscription and
     * captured output, and setUp/tearDown delegate to it.
     */
    private final AnalyticsHarness h = new AnalyticsHarness();

    @Before
    public void setUp() throws Exception {
        h.setUp();
        // FirebaseAnalytics.calls is static and outlives a test, so it is cleared here or earlier
        // tests' calls would break the exact-list check in the consent test.
        FirebaseAnalytics.calls.clear();
    }

    @After
    public void tearDown() {
        h.tearDown();
    }

    /**
     * Returns a view of the final n entries, so assertions skip the records written at start; n
     * larger than the list size would throw.
     */
    private static List<String> last(List<String> list, int n) {
        return list.subList(list.size() - n, list.size());
    }

    @Test
    public void gameAdCrossPromoAndPurchaseCommandsWriteTheirRecords() throws Exception {
        h.start();
        // Reused by the started and completed calls; a key list of alternating names and values
        // that the harness sends as the command's data.
        Object[] mission = {"missionID", "m1", "missionType", "story", "missionTier", "1", "hc", 10, "sc", 200, "cumulativeSeconds", 30};
        h.publish("#csdk.gluAnalytics", "logMissionStarted", mission);
        // Passing a failure turns logMissionFinished into MISSION FAILED, and the failure text is
        // stored as json_data.reason, not under the key it was sent with.
        h.publish("#csdk.gluAnalytics", "logMissionFinished", "missionID", "m1", "failure", "timeout");
        // The same call without a failure key is written as MISSION COMPLETED.
        h.publish("#csdk.gluAnalytics", "logMissionFinished", mission);
        h.publish("#csdk.gluAnalytics", "logCurrencySource", "amount", 50, "currency", "coins", "source", "quest");
        h.publish("#csdk.gluAnalytics", "logCurrencySink", "amount", 20, "currency", "coins", "item", "sofa");
        // The USD price 4.99 shows up in the summary as 499, so the record carries the amount in
        // cents.
        h.publish("#csdk.gluAnalytics", "logInAppPurchaseInUSD", "price", 4.99, "sku", "gems_1");
        h.publish("#csdk.gluAnalytics", "logTutorialStepCompleted", "stepName", "intro", "stepNumber", 1);
        Object[] ad = {"game_placement", "p1", "network", "n1", "ad_type", "interstitial"};
        h.publish("#csdk.gluAnalytics", "logAdvertisementShown", "game_placement", "p1", "pub_rev", 0.05);
        h.publish("#csdk.gluAnalytics", "logAdvertisementOpportunity", "game_placement", "p1", "reward_amount", 5, "missed", true);
        // Show attempt, click and dismiss all share one ad payload; each action name is
        // upper-cased with an underscore, ShowAttempt becoming SHOW_ATTEMPT.
        for (String action : new String[]{"ShowAttempt", "Clicked", "Dismissed"}) {
            h.publish("#csdk.gluAnalytics", "logAdvertisement" + action, ad);
        }
        // success=false turns a load into LOAD_FAILED, and errorCode is stored as
        // json_data.error_code.
        h.publish("#csdk.gluAnalytics", "logAdvertisementLoaded", "game_placement", "p1", "success", false, "errorCode", "no_fill");
        h.publish("#csdk.gluAnalytics", "logCrossPromoShown", "placementName", "x1");
        h.publish("#csdk.gluAnalytics", "logCrossPromoClicked", "placementName", "x1");
        h.publish("#csdk.gluAnalytics", "logCrossPromoBlocked", "placement", "x1", "adType", "banner");
        h.publish("#csdk.gluAnalytics", "logInAppPurchaseEvent", "name", "PURCHASE_STARTED", "event", Map.of("sku", "gems_1"));
        // Pausing the app ends the session and writes SESSION_STOP as the eighteenth record, which
        // is why the window below is 18 long.
        h.publish("#eb.lifecycle", "pause");

        // One summary per command, in publish order: two mission finishes give FAILED then
        // COMPLETED, and the ad opportunity shows only its reward amount.
        assertEquals(List.of("evt MISSION STARTED m1", "evt MISSION FAILED m1", "evt MISSION COMPLETED m1",
                "evt CURRENCY SOURCE coins 50", "evt CURRENCY SINK coins 20", "mtu IAP gems_1 499",
                "evt TUTORIAL STEP_COMPLETED intro 1", "evt ADVERTISEMENT SHOWN p1 0.05", "evt ADVERTISEMENT OPPORTUNITY p1 5",
                "evt ADVERTISEMENT SHOW_ATTEMPT p1", "evt ADVERTISEMENT CLICKED p1", "evt ADVERTISEMENT DISMISSED p1",
                "evt ADVERTISEMENT LOAD_FAILED p1", "evt CROSS_PROMO SHOWN x1", "evt CROSS_PROMO CLICKED x1",
                "evt CROSS_PROMO BLOCKED x1", "evt IAP PURCHASE_STARTED", "evt SESSION_STOP APP SESSION_STOP"),
                last(h.summary("ana"), 18));
        List<JSONObject> records = h.records("ana");
        // Index size-18 is the first of the 18 records (mission started); size-17 is the failed
        // mission, size-15 the currency source, size-6 the failed load and size-2 the purchase
        // event, matching the summary order above.
        JSONObject started = records.get(records.size() - 18).getJSONObject("json_data");
        // Mission fields not shown in the summary (type, soft currency 200, seconds 30) are copied
        // into json_data.
        assertEquals("story 200 30", started.getString("missionType") + " " + started.getLong("sc") + " " + started.getLong("cumulativeSeconds"));
        assertEquals("timeout", records.get(records.size() - 17).getJSONObject("json_data").getString("reason"));
        assertEquals("quest", records.get(records.size() - 15).getJSONObject("json_data").getString("source"));
        assertEquals("no_fill", records.get(records.size() - 6).getJSONObject("json_data").getString("error_code"));
        assertEquals("gems_1", records.get(records.size() - 2).getJSONObject("json_data").getString("sku"));
    }

    @Test
    public void consentAndEventsReachFirebaseAnalytics() {
        // Consent and the event go to the Firebase test double in call order; the expected list
        // below has exactly three entries.
        h.start();
        h.publish("#csdk.gluAnalytics", "updateFirebaseAdsConsentStatus", "gdprApplies", true, "hasConsent", false, "underAgeUser", true);
        h.publish("#csdk.gluAnalytics", "logFirebaseEvent", "eventName", "level_up", "level", 3);
        // underAgeUser=true is set before allow_personalized_ads, which follows hasConsent=false;
        // logEvent receives the whole argument map, eventName included.
        assertEquals(List.of("setUserProperty under_age_user=true", "setUserProperty allow_personalized_ads=false",
                "logEvent level_up {eventName=level_up, level=3}"), FirebaseAnalytics.calls);
    }

    @Test
    public void aSampleTimedFromStartToEndBecomesAPerfRecordAndItsValue() throws Exception {
        h.start();
        // Opens a sample named "load" with 2 as its argument and start-time attributes; only
        // action 2 is accepted for it while it is open.
        h.analytics.perfSampleStart("load", 2, Map.of("scene", "kitchen"));
        assertTrue(h.analytics.perfSampleAction("load", 2));
        // An action number other than the one given at start is rejected.
        assertFalse(h.analytics.perfSampleAction("load", 1));
        // Advances the main looper clock by exactly 250 ms, so the elapsed time written at end is
        // a fixed 250.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // Ending the sample writes one perf record whose json_data merges start attributes (scene)
        // with end attributes (ok).
        h.analytics.perfSampleEnd("load", Map.of("ok", true));

        assertEquals(List.of("perf load SAMPLE"), last(h.summary("ana"), 1));
        JSONObject data = h.records("ana").get(h.records("ana").size() - 1).getJSONObject("json_data");
        // The record also carries unity_ver, which these calls never pass in.
        assertEquals("250 kitchen true 2022.3", data.getLong("elapsed_ms") + " " + data.getString("scene") + " "
                + data.getBoolean("ok") + " " + data.getString("unity_ver"));
        // The measured 250 ms is also kept per sample name and read back through perfGetValues.
        assertEquals(Long.valueOf(250), h.analytics.perfGetValues().sampleMs.get("load"));
        // After the sample ends, even its own action number 2 is rejected.
        assertFalse(h.analytics.perfSampleAction("load", 2));
    }

    /** Pinpoint attributes */
    @Test
    public void marketingUserAttributesBecomePinpointRecordsUntilDestroy() throws Exception {
        // Pinpoint must be switched on in the SDK config before start; otherwise marketing
        // attributes are not expected to produce pps records.
        h.sdkConfig.put("pinpoint", true);
        h.start();
        h.publish("#csdk.gluMarketing.evt", "onSetUserAttribute", "key", "room", "value", "kitchen", "type", "string");
        // A key named "event" goes to the mkt_event table, while other keys such as "room" go to
        // mkt.
        h.publish("#csdk.gluMarketing.evt", "onSetUserAttribute", "key", "event", "value", "opened", "type", "string");

        assertEquals(List.of("mkt room MKT UPDATE covet_pps kitchen string", "mkt_event event MKT UPDATE covet_pps opened string"),
                last(h.summary("pps"), 2));
        // The room record is the second to last; it carries the user id u1, an upsert operation
        // and the os value from the harness config.
        JSONObject room = h.records("pps").get(h.records("pps").size() - 2);
        assertEquals("u1 upsert Telco", room.getString("uid") + " " + room.getString("su") + " " + room.getString("os"));

        // The count taken before destroy lets the last assertion prove that no record is written
        // after it.
        int count = h.records("pps").size();
        // After destroy, marketing attribute events still arrive on the bus but are no longer
        // turned into pps records.
        h.publish("#csdk.gluAnalytics", "destroy");
        h.publish("#csdk.gluMarketing.evt", "onSetUserAttribute", "key", "room", "value", "hall", "type", "string");
        assertEquals(count, h.records("pps").size());
    }
}
