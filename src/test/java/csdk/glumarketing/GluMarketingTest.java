/*
 * These tests drive the marketing SDK under Robolectric through Unity marshalling helpers, direct
 * IMarketing calls, bus commands, Android lifecycle and push messages. Each test gets a fresh
 * MarketingRun that records what is published on three event channels. It then creates an
 * IMarketing, waits for the SDK behind it, and checks the results in the Pinpoint manager's
 * submitted events and endpoint profile, the recorded bus events, UnityPlayer.messages,
 * NativeLog.calls and posted notifications. The static NativeLog and UnityPlayer lists are cleared
 * before every test, so each test's assertions see only its own calls.
 */
package csdk.glumarketing;

import static csdk.glumarketing.MarketingRun.await;
import static csdk.glumarketing.MarketingRun.config;
import static csdk.glumarketing.MarketingRun.delegate;
import static csdk.glumarketing.MarketingRun.types;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfile;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import csdk.glumarketing.impl.DummyMarketing;
import csdk.glumarketing.impl.MarketingHandler;
import csdk.glumarketing.impl.PinpointImpl;
import csdk.glumarketing.impl.QueuingMarketing;
import csdk.glumarketing.unity.UnityGluMarketingFactory;
import csdk.glumarketing.unity.UnityMarshallingUtil;

import nativehost.NativeLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The marketing SDK as Unity, native code, the bus and Android drive it. */
@RunWith(RobolectricTestRunner.class)
public class GluMarketingTest {
    /**
     * Config fragment that disables config update and in-app messaging. Tests that use it call
     * delegate() without ever publishing a reconfigure event, so the SDK must come up from this
     * local config alone.
     */
    private static final String NO_CONFIG_UPDATE = "'disabled':{'configUpdate':true,'inAppMessaging':true}";
    /**
     * A new run is built in setUp and closed in tearDown, so recorded events never carry over
     * between tests.
     */
    private MarketingRun run;

    @Before
    public void setUp() {
        NativeLog.calls.clear();
        UnityPlayer.messages.clear();
        // The three channels the run records. Tests read them back with run.events, matching on a
        // prefix such as "#sdk.evt initialized".
        run = new MarketingRun("#sdk.evt", "#csdk.gluMarketing.evt", "#csdk.gluMarketing.crossPromo.evt");
        // Points UnityPlayer at this run's activity before any test creates the SDK.
        UnityPlayer.currentActivity = run.activity;
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /**
     * Polls until the shared Pinpoint manager exists, then reads it again. A test that calls this
     * right after destroy would wait on a manager that getPinpointManager no longer returns.
     */
    private static PinpointManager pinpoint() throws InterruptedException {
        await(() -> PinpointImpl.getPinpointManager(null) != null);
        return PinpointImpl.getPinpointManager(null);
    }

    /**
     * Keeps submitted events whose type matches exactly, in submission order. An empty result is
     * how a test shows that queued events have not been sent yet.
     */
    private static List<AnalyticsEvent> submitted(PinpointManager pinpoint, String type) {
        List<AnalyticsEvent> found = new ArrayList<>();
        for (AnalyticsEvent event : pinpoint.getAnalyticsClient().getSubmittedEvents()) {
            if (event.getEventType().equals(type)) found.add(event);
        }
        return found;
    }

    @Test
    public void createReturnsAtOnceAndBuildsFromTheReconfigureEventOrTheDefaultAfterTheTimeout() throws Exception {
        // The two-second timeout lets the second half of this test tell a timed-out build apart
        // from one built by a reconfigure event.
        String config = config("'configUpdate':{'timeoutInSec':2},'disabled':{'inAppMessaging':true}");
        // Creation returns a QueuingMarketing at once and asks for config with a single
        // configRequested event, before any SDK exists.
        IMarketing fromBus = run.track(new UnityGluMarketingFactory().createMarketing("Marketing", config, ""));

        assertTrue(fromBus instanceof QueuingMarketing);
        assertEquals(1, run.events("#csdk.gluMarketing.evt configRequested").size());
        // The reconfigure event swaps the queue's delegate for a MarketingHandler. It also yields
        // the initialized event, a Pinpoint manager and crossPromoReady.
        run.publish("#csdk.gluMarketing", "reconfigure", Map.of("jsonConfig", config, "source", "remote"));
        assertTrue(delegate(fromBus) instanceof MarketingHandler);
        assertEquals(List.of("#sdk.evt initialized {name=GluMarketing, version=4.6.0-889186f}"), run.events("#sdk.evt"));
        assertNotNull(PinpointImpl.getPinpointManager(null));
        assertEquals(1, run.events("#csdk.gluMarketing.crossPromo.evt crossPromoReady").size());

        // No reconfigure event follows here. After one second the only initialized event is still
        // the first instance's. After the second second the two-second timeout has passed, and the
        // default build adds the second initialized event.
        IMarketing fromTimeout = run.create(config);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, run.events("#sdk.evt").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(delegate(fromTimeout) instanceof MarketingHandler);
        assertEquals(2, run.events("#sdk.evt initialized").size());

        // With gluMarketing disabled under csdk, the delegate is a DummyMarketing. configUpdate is
        // also disabled, so creation does not wait for a reconfigure event.
        IMarketing disabled = run.create(MarketingRun.json("{'csdk':{'disabled':{'gluMarketing':true},'gluMarketing':{'disabled':{'configUpdate':true,'urlRouter':true}}}}"));
        assertTrue(delegate(disabled) instanceof DummyMarketing);
    }

    @Test
    public void eventsPurchasesAndFlushReachPinpointAlsoWhenMadeBeforeTheSdkExists() throws Exception {
        // A sixty-second timeout cannot fire during the test, so only the reconfigure event below
        // builds the SDK. The two calls before it therefore exercise the queue.
        IMarketing marketing = run.create(config("'configUpdate':{'timeoutInSec':60},'disabled':{'inAppMessaging':true}"));
        UnityMarshallingUtil.logEvent(marketing, "level_up", MarketingRun.json("{'level':3,'mode':'hard'}"));
        UnityMarshallingUtil.logInAppPurchaseInUsd(marketing, "gems", 4.99, MarketingRun.json("{'store':'play'}"));

        // An empty jsonConfig in the reconfigure event still builds the SDK, and the queued event
        // and purchase are passed on to it.
        run.publish("#csdk.gluMarketing", "reconfigure", Map.of("jsonConfig", "", "source", "remote"));
        delegate(marketing);
        // This purchase arrives over the bus after the build, so it is submitted after the queued
        // one. That is why gems is index 0 and coins is index 1.
        run.publish("#csdk.gluMarketing", "logInAppPurchaseInUSD", Map.of("sku", "coins", "price", 0.99, "data", Map.of()));
        PinpointManager pinpoint = pinpoint();
        // Nothing is submitted before flushData, which shows that events stay in the analytics
        // client until flushed.
        assertEquals(List.of(), submitted(pinpoint, "level_up"));
        marketing.flushData();

        // Numeric JSON values become metrics (3 becomes 3.0) and strings become attributes. get(0)
        // throws if the flush sent nothing.
        AnalyticsEvent level = submitted(pinpoint, "level_up").get(0);
        assertEquals(3.0, level.getMetric("level"), 0);
        assertEquals("hard", level.getAttribute("mode"));
        List<AnalyticsEvent> purchases = submitted(pinpoint, "_monetization.purchase");
        assertEquals(2, purchases.size());
        assertEquals("gems", purchases.get(0).getAttribute("_product_id"));
        assertEquals(4.99, purchases.get(0).getMetric("_item_price"), 0);
        assertEquals("play", purchases.get(0).getAttribute("store"));
        assertEquals("USD", purchases.get(0).getAttribute("_currency"));
        assertEquals("coins", purchases.get(1).getAttribute("_product_id"));
        assertEquals(0.99, purchases.get(1).getMetric("_item_price"), 0);
    }

    @Test
    public void profileSettersReachTheEndpointAndPenguinPublishesTheScalarAttributesItMay() throws Exception {
        IMarketing marketing = run.create(config(NO_CONFIG_UPDATE));
        delegate(marketing);
        UnityMarshallingUtil.setUserAttribute(marketing, "color", "red");
        UnityMarshallingUtil.setUserAttribute(marketing, "coins", 42L);
        UnityMarshallingUtil.setUserAttribute(marketing, "ratio", 1.5);
        UnityMarshallingUtil.setUserAttribute(marketing, "vip", true);
        UnityMarshallingUtil.setUserAttributeArray(marketing, "tags", MarketingRun.json("['a','b']"));
        // A value that is not JSON leaves the attribute as it was, so tags stays [a, b] in the
        // check below.
        UnityMarshallingUtil.setUserAttributeArray(marketing, "tags", "not-json");
        UnityMarshallingUtil.setUserID(marketing, "user-7");
        UnityMarshallingUtil.setEmail(marketing, "me@example.com");
        UnityMarshallingUtil.setAlias(marketing, "Hero", "nickname");
        UnityMarshallingUtil.setSubscriptionStatus(marketing, "pushNotification", "optedIn");
        UnityMarshallingUtil.setUserSocialData(marketing, MarketingRun.json("{'id':'fb1'}"), "facebook");
        // The string "true" is kept as an attribute while the number 5 becomes a metric, so the
        // value's type decides where each consent entry lands.
        run.publish("#csdk.gluMarketing", "setUserConsentAttributes", Map.of("hasConsent", true, "teen", "true", "month_of_birth", 5));
        run.publish("#csdk.gluMarketing", "setIDsAsUserAttributes", Map.of("GluAnalyticsID", "ga-1", "RevID", "rev-1"));
        run.publish("#csdk.gluMarketing", "setAlias", Map.of("name", "Champ", "value", "title"));
        run.publish("#csdk.gluMarketing", "deviceID", Map.of("deviceID", "dev-9"));
        // One email event does three things: it sets the email attribute, marks email.subscription
        // as subscribed, and records an analytics event named by the "event" value.
        run.publish("#csdk.gluMarketing", "triggerEmailEvent", Map.of("email", "new@example.com", "event", "email_opt_in"));

        PinpointManager pinpoint = pinpoint();
        EndpointProfile endpoint = pinpoint.getTargetingClient().currentEndpoint();
        assertEquals(List.of("red"), endpoint.getAttribute("color"));
        assertEquals(42.0, endpoint.getMetric("coins"), 0);
        assertEquals(1.5, endpoint.getMetric("ratio"), 0);
        assertEquals(List.of("true"), endpoint.getAttribute("vip"));
        assertEquals(List.of("a", "b"), endpoint.getAttribute("tags"));
        assertEquals("user-7", endpoint.getUser().getUserId());
        assertEquals(List.of("Hero"), endpoint.getAttribute("nickname"));
        assertEquals(List.of("optedIn"), endpoint.getAttribute("pushNotification.subscription"));
        assertEquals(List.of("fb1"), endpoint.getAttribute("facebook.id"));
        assertEquals(List.of("true"), endpoint.getAttribute("hasConsent"));
        assertEquals(List.of("true"), endpoint.getAttribute("teen"));
        assertEquals(5.0, endpoint.getMetric("month_of_birth"), 0);
        assertEquals(List.of("ga-1"), endpoint.getAttribute("GluAnalyticsID"));
        assertEquals(List.of("Champ"), endpoint.getAttribute("title"));
        assertEquals(List.of("dev-9"), endpoint.getAttribute("deviceID"));
        assertEquals(List.of("new@example.com"), endpoint.getAttribute("email"));
        assertEquals(List.of("subscribed"), endpoint.getAttribute("email.subscription"));
        assertEquals(1, submitted(pinpoint, "email_opt_in").size());
        // A non-empty update list shows that the setters produced endpoint updates, not just local
        // changes to the profile.
        assertFalse(pinpoint.getTargetingClient().getEndpointUpdates().isEmpty());

        // Exactly four onSetUserAttribute events are expected, one for each scalar setter. The
        // array, alias, social, consent and bus setters publish none. Order is not asserted, so
        // both lists are sorted.
        List<String> published = new ArrayList<>();
        for (String event : run.events("#csdk.gluMarketing.evt onSetUserAttribute")) {
            published.add(event.replace("#csdk.gluMarketing.evt onSetUserAttribute ", ""));
        }
        Collections.sort(published);
        List<String> expected = new ArrayList<>();
        // Each expected entry is built as a HashMap and stringified the same way the recorded
        // event data is, so the key order in the two strings matches.
        for (String[] kvt : new String[][]{{"color", "red", "string"}, {"coins", "42", "int"}, {"ratio", "1.5", "float"},
                {"vip", "true", "bool"}}) {
            Map<String, Object> data = new HashMap<>();
            data.put("key", kvt[0]);
            data.put("value", kvt[1]);
            data.put("type", kvt[2]);
            expected.add(data.toString());
        }
        Collections.sort(expected);
        assertEquals(expected, published);
    }

    @Test
    public void pauseAndResumeStopAndStartTheSessionAndDestroyLeavesTheBus() throws Exception {
        IMarketing marketing = run.create(config(NO_CONFIG_UPDATE));
        delegate(marketing);
        PinpointManager pinpoint = pinpoint();
        // Seven session events are expected. The first start comes from creation. Then three
        // stop/start pairs follow: the direct pause and resume, the bus lifecycle events, and the
        // second activity's pause/stop and start. So another activity's lifecycle also drives the
        // session.
        marketing.onApplicationPause();
        marketing.onApplicationResume();
        run.publish("#lifecycle.evt", "pause", null);
        run.publish("#lifecycle.evt", "resume", null);
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        other.pause().stop();
        other.start();
        marketing.flushData();
        assertEquals(List.of("_session.start", "_session.stop", "_session.start", "_session.stop", "_session.start",
                "_session.stop", "_session.start"), new ArrayList<>(types(submitted(pinpoint, "_session.start", "_session.stop"))));

        // Destroy publishes destroyed once and crossPromoDisabled once, and clears the shared
        // Pinpoint manager.
        marketing.onDestroy();
        assertEquals(List.of("#sdk.evt destroyed {name=GluMarketing}"), run.events("#sdk.evt destroyed"));
        assertEquals(1, run.events("#csdk.gluMarketing.crossPromo.evt crossPromoDisabled").size());
        assertNull(PinpointImpl.getPinpointManager(null));
        run.publish("#lifecycle.evt", "pause", null);
        run.publish("#lifecycle.evt", "resume", null);
        run.publish("#csdk.gluMarketing.crossPromo", "advertisementShown", null);
        // The manager kept from before is submitted directly, because getPinpointManager now
        // returns null. Eight means one more session event than the seven above.
        pinpoint.getAnalyticsClient().submitEvents();
        assertEquals(8, types(submitted(pinpoint, "_session.start", "_session.stop")).size());
        // The count is still one, so advertisementShown after destroy publishes no second
        // crossPromoDisabled.
        assertEquals(1, run.events("#csdk.gluMarketing.crossPromo.evt crossPromoDisabled").size());
    }

    /**
     * Same filter as above, but for two types at once, keeping their relative order so start/stop
     * sequences can be compared.
     */
    private static List<AnalyticsEvent> submitted(PinpointManager pinpoint, String type, String otherType) {
        List<AnalyticsEvent> found = new ArrayList<>();
        for (AnalyticsEvent event : pinpoint.getAnalyticsClient().getSubmittedEvents()) {
            if (event.getEventType().equals(type) || event.getEventType().equals(otherType)) found.add(event);
        }
        return found;
    }

    /**
     * Arguments alternate key and value, so push("a", "1") gives {a=1}. An odd count throws on
     * keyValues[i + 1], and a repeated key keeps its last value.
     */
    private static RemoteMessage push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(data, null);
    }

    @Test
    public void aPinpointPushIsPostedOnTheMarketingChannelAndNothingWithoutPinpoint() throws Exception {
        Context context = run.activity.getApplicationContext();
        IMarketing marketing = run.create(config(NO_CONFIG_UPDATE));
        delegate(marketing);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A message with pinpoint keys is handled and posted, so this returns true. The next
        // message has no such keys and returns false without posting.
        assertTrue(GluMKTFirebaseMessagingService.handleMessage(context, push("pinpoint.campaign.campaign_id", "c1",
                "pinpoint.notification.title", "Sale", "pinpoint.notification.body", "Half price today")));
        assertFalse(GluMKTFirebaseMessagingService.handleMessage(context, push("other", "x")));

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        // Notifications use the SDK's own channel, and title and body come from the
        // pinpoint.notification keys.
        assertEquals("GluMKT.NOTIFICATION", posted.get(0).getChannelId());
        assertEquals("Sale", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        marketing.onDestroy();
        // After destroy, even a pinpoint message is refused, and the notification count stays at
        // one.
        assertFalse(GluMKTFirebaseMessagingService.handleMessage(context, push("pinpoint.notification.title", "Again")));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // Firebase must be initialized before queryPushToken. Idling the main looper lets the
        // token task finish so its result is logged under the onPushToken tag.
        FirebaseApp.initializeApp(context);
        PushTokenService.queryPushToken();
        shadowOf(Looper.getMainLooper()).idle();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(ShadowLog.getLogsForTag("onPushToken").stream().anyMatch(log -> log.msg.equals("token=" + token)));
    }

    @Test
    public void aTappedPinpointPushReachesUnityWithItsData() throws Exception {
        Context context = run.activity.getApplicationContext();
        // The Unity factory is given the object name "Marketing", which becomes the target of the
        // Unity message below.
        delegate(run.track(new UnityGluMarketingFactory().createMarketing("Marketing", config(NO_CONFIG_UPDATE), "")));
        assertTrue(GluMKTFirebaseMessagingService.handleMessage(context, push("pinpoint.campaign.campaign_id", "c1")));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the notification's content intent stands in for a tap. Idling the looper
        // delivers the tap to Unity as the push data serialized to JSON.
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Marketing.AndroidMarketingOnNotificationClicked({\"pinpoint.campaign.campaign_id\":\"c1\"})"), UnityPlayer.messages);
    }

    @Test
    public void otpRequestsGoToTheEndpointAndReportTheResultWithCooldownAndAttemptLimit() throws Exception {
        // Synchronized because the server handler runs on the HttpServer's thread while the test
        // thread reads the list.
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port, which is then read back into the otpEndpoint
        // config.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/otp", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            // Trigger paths always succeed. Validate paths succeed only when the JSON body carries
            // code 1234, and otherwise get 400. A length of -1 sends no body.
            boolean ok = !exchange.getRequestURI().getPath().endsWith("validate") || body.contains("\"code\":\"1234\"");
            exchange.sendResponseHeaders(ok ? 200 : 400, -1);
            exchange.close();
        });
        server.start();
        try {
            // A sixty-second cooldown makes a second trigger fail at once. maxAttemptsPerSession
            // of 2 limits validation.
            IMarketing marketing = run.create(config("'marketingService':{'otpEndpoint':'http://127.0.0.1:"
                    + server.getAddress().getPort() + "/otp'},'otp':{'cooldownInSec':60,'maxAttemptsPerSession':2},"
                    + NO_CONFIG_UPDATE));
            delegate(marketing);
            List<String> results = Collections.synchronizedList(new ArrayList<>());
            // The result callback may run on another thread, so the test awaits it instead of
            // asserting right away.
            UnityMarshallingUtil.triggerOTP(marketing, "me@example.com", "player-1", (success, error) -> results.add(success + " " + error));
            await(() -> results.size() == 1);
            assertEquals("true null", results.get(0));
            assertEquals(1, requests.size());
            assertTrue(requests.get(0).startsWith("POST /otp/trigger {"));
            assertTrue(requests.get(0).contains("\"email\":\"me@example.com\""));
            assertTrue(requests.get(0).contains("\"playerId\":\"player-1\""));

            // The second trigger falls inside the cooldown. It is reported as failed with error
            // "cooldown", with no await needed, and never reaches the server.
            run.publish("#csdk.gluMarketing", "triggerOTP", Map.of("email", "me@example.com", "playerId", "player-1"));
            assertEquals(List.of("#csdk.gluMarketing.evt onTriggerOTPResult {success=false, error=cooldown}"),
                    run.events("#csdk.gluMarketing.evt onTriggerOTPResult"));

            // Two validations use up the limit of 2. The wrong code (HTTP 400) counts as an
            // attempt just like the right one (success), so the third call below is rejected with
            // maxAttemptsPerSession, without a request and without an await.
            run.publish("#csdk.gluMarketing", "validateOTP", Map.of("email", "me@example.com", "playerId", "player-1", "code", "0000"));
            await(() -> run.events("#csdk.gluMarketing.evt onValidateOTPResult").size() == 1);
            run.publish("#csdk.gluMarketing", "validateOTP", Map.of("email", "me@example.com", "playerId", "player-1", "code", "1234"));
            await(() -> run.events("#csdk.gluMarketing.evt onValidateOTPResult").size() == 2);
            run.publish("#csdk.gluMarketing", "validateOTP", Map.of("email", "me@example.com", "playerId", "player-1", "code", "1234"));
            assertEquals(List.of("#csdk.gluMarketing.evt onValidateOTPResult {success=false, error=HTTP 400}",
                    "#csdk.gluMarketing.evt onValidateOTPResult {success=true}",
                    "#csdk.gluMarketing.evt onValidateOTPResult {success=false, error=maxAttemptsPerSession}"),
                    run.events("#csdk.gluMarketing.evt onValidateOTPResult"));
            // Three requests in total: one trigger and two validations, so neither rejected call
            // reached the server.
            assertEquals(3, requests.size());
            assertTrue(requests.get(2).contains("\"playerId\":\"player-1\""));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aShownInAppMessageReachesTheNativeListenerAndAnOtpResultReachesNativeOnce() throws Exception {
        IMarketing marketing = run.create(config(NO_CONFIG_UPDATE));
        delegate(marketing);
        // A listener built with handle 42 sends listener callbacks to native code, where NativeLog
        // records them.
        marketing.setMarketingListener(new NativeMarketingListener(42L));
        // A "shown" in-app action reaches the native listener with campaign c1 and an extras map
        // of campaign_id, delivery_type and treatment_id.
        run.publish("#csdk.gluMarketing", "IAMAction", Map.of("type", "shown", "campaign", "c1", "treatment", "t1"));

        Map<String, String> extra = new HashMap<>();
        extra.put("campaign_id", "c1");
        extra.put("delivery_type", "IN_APP_MESSAGE");
        extra.put("treatment_id", "t1");
        // The expected call is logged with the same arguments so the two log lines can be compared
        // as strings. Keys and values come from one HashMap, so their orders match.
        NativeLog.record("expected", 42L, "c1", extra.keySet().toArray(new String[0]), extra.values().toArray(new String[0]));
        assertEquals(NativeLog.calls.get(1).replace("expected", "NativeMarketingListener.onInAppMessageShow"), NativeLog.calls.get(0));

        NativeOTPCallback callback = new NativeOTPCallback(7L);
        // No otpEndpoint is configured, so the request fails with a MalformedURLException, which
        // is passed to the native callback for handle 7 as a failure.
        marketing.validateOTP("me@example.com", "player-1", "1234", callback);
        await(() -> NativeLog.calls.size() == 3);
        assertTrue(NativeLog.calls.get(2).startsWith("NativeOTPCallback.nativeOnResult[7, false, java.net.MalformedURLException"));
        // A second result on the same callback adds no log line, so a callback reaches native only
        // once.
        callback.onResult(true, null);
        assertEquals(3, NativeLog.calls.size());
    }
}
