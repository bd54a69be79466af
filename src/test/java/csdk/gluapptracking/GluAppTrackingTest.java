/*
 * Builds the app tracker through GluAppTrackingFactory from a JSON config and then drives it only
 * through GluEventBus messages. A subscriber records each event on "#sdk.evt" and
 * "#csdk.gluAppTracking.evt" as a "channel action data" string, and await polls those strings. The
 * static Singular.calls list is cleared before each test and records what reaches Singular.
 * Startup must run in this order: create, wait for configRequested, answer with a reconfigure
 * message, then wait for initialized. Only after that does the tracker pass queued and new calls
 * on to Singular.
 */
package csdk.gluapptracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.singular.sdk.Singular;

import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.JsonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Driven as native code and the other SDKs drive it: the factory, then the bus. */
@RunWith(RobolectricTestRunner.class)
public class GluAppTrackingTest {
    /**
     * Gives Singular a key, a secret and the "fcm" notification service, and excludes
     * "secret_event" for both Singular and Firebase. In the "disabled" block trackIapRevenue and
     * trackAdRevenue are false, and the bus test expects both kinds of revenue to reach Singular
     * under this config.
     */
    private static final String CONFIG = "{\"csdk\":{\"gluAppTracking\":{"
            + "\"singular\":{\"apiKey\":\"key\",\"apiSecret\":\"secret\",\"notificationService\":\"fcm\",\"eventExclusionList\":[\"secret_event\"]},"
            + "\"firebase\":{\"eventExclusionList\":[\"secret_event\"]},"
            + "\"disabled\":{\"trackIapRevenue\":false,\"trackAdRevenue\":false}}}}";

    /**
     * Synchronized because the bus callback may add entries on another thread while await reads
     * them; await also locks the list while iterating, as a synchronized list requires.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Kept so tearDown can unsubscribe; a subscription left behind would deliver later tests'
     * events into a stale list.
     */
    private Object token;
    private Activity activity;
    private IGluAppTracking tracking;

    @Before
    public void setUp() {
        // Singular.calls is static and would otherwise carry calls over from an earlier test.
        Singular.calls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each event is flattened to a string, e.g. "#sdk.evt initialized {name=GluAppTracking,
        // version=...}", so tests can match on a prefix.
        token = GluEventBus.SHARED.subscribe(GluEventBus.GLOBAL_TOKEN, "@test",
                Arrays.asList("#sdk.evt", "#csdk.gluAppTracking.evt"),
                (bus, owner, id, evt) -> events.add(evt.channel + " " + evt.action + " " + evt.data));
    }

    @After
    public void tearDown() {
        // Left null by a test that already destroyed the tracker through a lifecycle event, which
        // avoids a second destroy.
        if (tracking != null) tracking.destroy();
        GluEventBus.SHARED.unsubscribe(token);
    }

    /**
     * keyValues alternate key and value, so publish(c, "logEvent", "name", "level_up") sends
     * {name=level_up}; an odd count throws on keyValues[i + 1].
     */
    private void publish(String channel, String action, Object... keyValues) {
        Map<String, Object> data = Common.createMap();
        for (int i = 0; i < keyValues.length; i += 2) data.put((String) keyValues[i], keyValues[i + 1]);
        GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event(channel, action, null, data));
    }

    /**
     * Polls 500 times with 10 ms sleeps, about 5 s, and returns the first recorded event with the
     * prefix, including events recorded before the call.
     */
    private String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            synchronized (events) {
                for (String e : events) if (e.startsWith(prefix)) return e;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " in " + events);
    }

    /**
     * The factory returns a QueuingAppTracking that asks for its config over the bus; the test
     * answers with the same CONFIG marked as remote and waits for the versioned initialized event.
     */
    private void create() throws Exception {
        tracking = new GluAppTrackingFactory(activity).createAppTracking(CONFIG, Collections.<String, Object>emptyMap());
        assertTrue(tracking instanceof csdk.gluapptracking.impl.QueuingAppTracking);
        String request = await("#csdk.gluAppTracking.evt configRequested");
        publish("#csdk.gluAppTracking", "reconfigure", "jsonConfig", CONFIG, "source", "remote");
        await("#sdk.evt initialized {name=GluAppTracking, version=4.10.1-188ded7}");
        // Checked after startup: the configRequested event must carry the JSON given to the
        // factory, shown by the apiKey.
        assertTrue(request, request.contains("\"apiKey\":\"key\""));
    }

    @Test
    public void createBuildsSingularAndFirebaseFromTheConfigOverTheBus() throws Exception {
        // Passes userIdentifier "u0", and logEvent runs before init, so the call is queued and
        // replayed after init; Singular therefore sees init(key, u0) and then event(early).
        tracking = new GluAppTrackingFactory(activity).createAppTracking(CONFIG, Collections.<String, Object>singletonMap("userIdentifier", "u0"));
        tracking.logEvent("early");
        await("#csdk.gluAppTracking.evt configRequested");
        publish("#csdk.gluAppTracking", "reconfigure", "jsonConfig", CONFIG, "source", "remote");
        await("#sdk.evt initialized");
        assertEquals(Arrays.asList("init(key, u0)", "event(early)"), Singular.calls);
        // Firebase does not get a direct call; the event appears as a logFirebaseEvent message on
        // the bus.
        await("#csdk.gluAppTracking.evt logFirebaseEvent {eventName=early}");

        List<Throwable> thrown = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Initialization with no key fails on another thread, so the default uncaught-exception
        // handler collects the error instead of letting it escape.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            Map<String, Object> noKey = JsonUtil.parseJsonObject(CONFIG);
            ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) noKey.get("csdk")).get("gluAppTracking")).get("singular")).remove("apiKey");
            ((Map<String, Object>) ((Map<String, Object>) noKey.get("csdk")).get("gluAppTracking")).put("disabled", Collections.singletonMap("configUpdate", true));
            IGluAppTracking broken = new GluAppTrackingFactory(activity).createAppTracking(JsonUtil.toJson(noKey), Collections.<String, Object>emptyMap());
            // Waits up to about 5 s for the failure to be reported.
            for (int i = 0; i < 500 && thrown.isEmpty(); i++) Thread.sleep(10);
            assertEquals("Singular API key is null or empty.", thrown.get(0).getMessage());
            broken.logEvent("after");
            // The failed instance adds nothing to Singular.calls, neither an init nor the "after"
            // event.
            assertEquals(Arrays.asList("init(key, u0)", "event(early)"), Singular.calls);
        } finally {
            // Restored in finally because the default handler is process-wide.
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void busCommandsReachSingularAndOutboundEventsArePublished() throws Exception {
        create();
        // Drops the init call from create so the list below holds only the effects of the bus
        // commands.
        Singular.calls.clear();
        publish("#csdk.gluAppTracking", "logEvent", "name", "level_up");
        // secret_event is on both exclusion lists, so it reaches neither Singular nor the Firebase
        // bus event; the final assertion checks the latter.
        publish("#csdk.gluAppTracking", "logEvent", "name", "secret_event");
        publish("#csdk.gluAppTracking", "trackRevenueInUSD", "sku", "gems", "price", 1.99);
        // A localized purchase is not reported at once; it first goes out as
        // validateInAppPurchase, and revenue(EUR, 1.79) follows only after the
        // inAppPurchaseValidated reply.
        publish("#csdk.gluAppTracking", "trackRevenue", "sku", "gems", "localizedCurrencyCode", "EUR",
                "localizedPrice", 1.79, "price", 1.99);
        String validate = await("#csdk.gluAppTracking.evt validateInAppPurchase");
        // The validation request keeps the localized currency and carries receiptEnvironment=PROD.
        assertTrue(validate, validate.contains("localizedCurrencyCode=EUR") && validate.contains("receiptEnvironment=PROD"));
        publish("#csdk.gluAppTracking", "inAppPurchaseValidated", "sku", "gems", "localizedCurrencyCode", "EUR",
                "localizedPrice", 1.79, "price", 1.99);
        await("#csdk.gluAppTracking.evt revenueReportingStatusUpdated {reported=true, sku=gems}");
        // No adPlatform is given here, so Singular gets an empty platform: "adRevenue(, USD,
        // 0.05)".
        publish("#csdk.gluAppTracking", "logAdRevenueInUSD", "rev", 0.05);
        publish("#csdk.gluAppTracking", "singularAdRevenueReport", "adPlatform", "levelplay", "currency", "USD", "revenue", 0.01);
        // gdprApplies with eaTargetedMarketing yields trackingOptIn(), and underAgeUser on its own
        // yields stopAllTracking().
        publish("#csdk.gluAppTracking", "updateGDPRConsentStatus", "gdprApplies", true, "eaTargetedMarketing", true);
        publish("#csdk.gluAppTracking", "updateGDPRConsentStatus", "underAgeUser", true);
        // With notificationService "fcm" the token goes to setFCMDeviceToken and is also
        // republished as publishPushToken.
        publish("#csdk.gluAppTracking", "setPushToken", "val", "tok");
        // setRevID makes no Singular call, so it has no entry in the expected list.
        publish("#csdk.gluAppTracking", "setRevID", "revID", "rev-1");
        publish("#csdk.gluAppTracking", "setUserID", "id", "user-1");
        publish("#lifecycle.evt", "pause");
        publish("#lifecycle.evt", "resume");
        assertEquals(Arrays.asList("event(level_up)", "revenue(USD, 1.99)", "revenue(EUR, 1.79)",
                "adRevenue(, USD, 0.05)", "adRevenue(levelplay, USD, 0.01)", "trackingOptIn()", "stopAllTracking()",
                "setFCMDeviceToken(tok)", "setCustomUserId(user-1)", "onActivityPaused()", "onActivityResumed()"),
                Singular.calls);
        await("#csdk.gluAppTracking.evt logFirebaseEvent {eventName=level_up}");
        await("#csdk.gluAppTracking.evt publishPushToken {pushToken=tok}");
        assertTrue(events.toString(), !events.toString().contains("eventName=secret_event"));

        // A lifecycle destroy tears the tracker down; tracking is nulled so tearDown does not
        // destroy it again.
        publish("#lifecycle.evt", "destroy");
        await("#sdk.evt destroyed {name=GluAppTracking}");
        tracking = null;
    }
}
