/*
 * Tests how RevenueManager turns a validated purchase into three revenue events on the bus. It
 * looks up receipt info, currency conversion and subscription renewal from a single local server.
 * Transaction ids are kept in the SQLite tables REV while pending and REVREPORTED once sent. The
 * server picks its answer by URI prefix from the answers map and answers 500 whenever that answer
 * is not JSON. One subscriber per marketing, tracking and analytics channel records each event as
 * "channel action json".
 */
package csdk.gluiap.revenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.Iap.config;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import csdk.gluiap.IInAppPurchase;
import csdk.gluiap.eventbus.GluIAPEventHandler;
import csdk.gluiap.googlev3.GoogleIAPImpl;
import csdk.gluiap.util.SqlHelper;
import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.util.JsonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import testsupport.Iap;

/** Validated purchases are stored, priced by the services and reported once as revenue on the bus. */
@RunWith(RobolectricTestRunner.class)
public class RevenueManagerTest {
    /**
     * Priced as 0,99 in EUR with German formatting, so the local price and the USD conversion
     * differ.
     */
    private static final String GEMS = "{\"productId\":\"gems\",\"type\":\"inapp\",\"title\":\"Gems\","
            + "\"price\":\"0,99 €\",\"price_amount_micros\":990000,\"price_currency_code\":\"EUR\"}";
    private static final String VIP = "{\"productId\":\"vip\",\"type\":\"subs\",\"title\":\"VIP\",\"price\":\"$4.99\","
            + "\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P1W\"}";

    private final GluEventBus bus = GluEventBus.SHARED;
    private final List<Object> tokens = new ArrayList<>();
    private final List<String> revenue = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each key whose prefix matches the request path replaces the answer; a path that matches no
     * key gets success true.
     */
    private final Map<String, String> answers = Collections.synchronizedMap(new HashMap<>());
    private HttpServer server;
    private String endpoint;
    private IInAppPurchase iap;
    /**
     * Saved so that tearDown can restore the default locale, which the first test changes to
     * Germany.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        Iap.freshProcess();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            requests.add(exchange.getRequestMethod() + " " + path);
            String answer = "{\"success\":true}";
            for (Map.Entry<String, String> entry : answers.entrySet()) {
                if (path.startsWith(entry.getKey())) answer = entry.getValue();
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // An answer that does not start with "{", such as "down", is sent with status 500 to
            // make the lookup fail.
            exchange.sendResponseHeaders(answer.startsWith("{") ? 200 : 500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        endpoint = "http://127.0.0.1:" + server.getAddress().getPort();
        for (String channel : List.of("#csdk.gluAppTracking", "#csdk.gluMarketing", "#csdk.gluAnalytics")) {
            tokens.add(bus.subscribe(GluEventBus.GLOBAL_TOKEN, "@test." + channel, List.of(channel),
                    (b, token, id, evt) -> revenue.add(evt.channel + " " + evt.action + " " + JsonUtil.toJson(evt.data))));
        }
    }

    @After
    public void tearDown() {
        if (iap != null) iap.destroy();
        for (Object token : tokens) bus.unsubscribe(token);
        server.stop(0);
        Locale.setDefault(locale);
    }

    /**
     * Waits up to about 10 s and then asserts the exact count, so extra events fail the test as
     * surely as missing ones.
     */
    private List<String> awaitRevenue(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && revenue.size() < count; i++) Thread.sleep(10);
        assertEquals(revenue.toString(), count, revenue.size());
        return revenue;
    }

    /**
     * Opens the database helper, returns every row of the table as column maps and closes the
     * helper through try-with-resources.
     */
    private static List<Map<String, Object>> rows(String table) {
        try (SqlHelper db = new SqlHelper(UnityPlayer.currentActivity.getApplicationContext())) {
            return db.query(table, null);
        }
    }

    @Test
    public void aValidatedPurchaseIsPricedInUsdReportedOnTheBusAndMovedToReported() throws Exception {
        // Under the German locale, the conversion request still formats the amount with a dot, as
        // "0.990000" (573).
        Locale.setDefault(Locale.GERMANY);
        BillingClient.addProduct(GEMS);
        BillingClient.approvePurchase("gems");
        answers.put("/gvs/v2/receipt/googleplay/ids/", "{\"success\":true,\"iapReceipts\":[{\"productId\":\"gems\",\"isTestPurchase\":true}]}");
        // The service converts to 1.234 USD and the reported price is 1.23, so the value is cut to
        // two decimals.
        answers.put("/gcc/v2/currency", "{\"localCurrencyCode\":\"USD\",\"localCurrencyAmount\":1.234}");
        iap = Iap.create(config("csdk.gluIAP.disabled.configUpdate", true, "csdk.gluIAP.disabled.currencyConversion", false,
                "csdk.gluIAP.iapValidation.endpoint", endpoint, "csdk.gluIAP.endpoint.currencyConversion", endpoint));

        iap.purchase("gems");

        // Field 3 of the first purchase callback is the transaction id.
        String tx = Iap.await("GluIAP.onPurchaseEvent", 1).get(0).split(", ")[3];
        List<String> events = awaitRevenue(3);
        // The JSON starts at the first '{' after the channel and action.
        Map<String, Object> tracked = JsonUtil.toMap(events.get(0).substring(events.get(0).indexOf('{')));
        assertTrue(events.get(0).startsWith("#csdk.gluAppTracking trackRevenue "));
        assertEquals("gems", tracked.get("sku"));
        assertEquals("EUR", tracked.get("localizedCurrencyCode"));
        assertEquals(0.99, (Double) tracked.get("localizedPrice"), 1e-9);
        assertEquals(1.23, (Double) tracked.get("price"), 1e-9);
        Map<String, Object> data = JsonUtil.toMap(JsonUtil.toJson(tracked.get("data")));
        // amt and catalog_amt carry the local 0.99, testPurchase comes from the receipt lookup at
        // 551, and receipt_id is the transaction.
        assertEquals(Map.of("amt", 0.99, "catalog_amt", 0.99, "testPurchase", 1L, "originated_from", 1L, "receipt_id", tx), data);
        // The marketing event must carry the same sku, USD price and data as the tracking event.
        String usd = " logInAppPurchaseInUSD " + JsonUtil.toJson(Map.of("sku", "gems", "price", 1.23, "data", tracked.get("data")));
        assertEquals(JsonUtil.toMap(usd.substring(usd.indexOf('{'))), JsonUtil.toMap(events.get(1).substring(events.get(1).indexOf('{'))));
        assertTrue(events.get(1).startsWith("#csdk.gluMarketing logInAppPurchaseInUSD"));
        assertTrue(events.get(2).startsWith("#csdk.gluAnalytics logInAppPurchaseInUSD"));
        assertTrue(requests.contains("GET /gvs/v2/receipt/googleplay/ids/" + tx));
        assertTrue(requests.toString(), requests.contains("GET /gcc/v2/currency?foreignCurrencyCode=EUR&foreignCurrencyAmount=0.990000"));
        // REVREPORTED is written asynchronously, so the test polls for up to about 1 s. An empty
        // REV afterwards shows the row was moved, not copied.
        for (int i = 0; i < 100 && rows("REVREPORTED").isEmpty(); i++) Thread.sleep(10);
        assertEquals(List.of(Map.of("t", tx)), rows("REVREPORTED"));
        assertEquals(List.of(), rows("REV"));
    }

    @Test
    public void aReportRightAfterCreationIsKeptAndSentAgainAfterARestart() throws Exception {
        BillingClient.addProduct(GEMS);
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        Map<String, Object> config = JsonUtil.parseJsonObject(config("csdk.gluIAP.iapValidation.endpoint", endpoint));
        // The store and handler are built by hand so that each RevenueManager can be given its own
        // executor.
        GoogleIAPImpl store = new GoogleIAPImpl();
        store.init(UnityPlayer.currentActivity, null);
        GluIAPEventHandler handler = GluIAPEventHandler.subscribe(bus, GluEventBus.GLOBAL_TOKEN, null);
        // "down" makes the receipt lookup answer 500, so the first report cannot complete.
        answers.put("/gvs/v2/receipt/googleplay/ids/", "down");
        CountDownLatch busy = new CountDownLatch(1);
        // The pool's only thread is parked on the latch. Any task the manager hands to it while
        // being built or during report waits until countDown at 601, so the report is issued
        // before that work runs.
        ScheduledExecutorService pool = Executors.newSingleThreadScheduledExecutor();
        pool.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        try {
            RevenueManager first = new RevenueManager(context, config, store, "google", pool);
            first.setEventHandler(handler);
            first.report("tx-1", "gems", 0, null, false, false, "user-1");
            busy.countDown();
            // Waits for the failing receipt lookup. Then the pool is shut down and drained, so no
            // task is left when REV is checked.
            for (int i = 0; i < 1000 && !requests.contains("GET /gvs/v2/receipt/googleplay/ids/tx-1"); i++) Thread.sleep(10);
            pool.shutdown();
            pool.awaitTermination(10, TimeUnit.SECONDS);
            // The failed report publishes nothing and leaves tx-1 pending in REV.
            assertEquals(List.of(), revenue);
            assertEquals("tx-1", rows("REV").get(0).get("t"));

            answers.put("/gvs/v2/receipt/googleplay/ids/", "{\"success\":true,\"iapReceipts\":[{\"productId\":\"gems\"}]}");
            ScheduledExecutorService restarted = Executors.newSingleThreadScheduledExecutor();
            // A second manager on a fresh executor acts as a restart. onQueryProducts makes it
            // send the pending row again, and this time the lookup succeeds and three events
            // follow.
            RevenueManager second = new RevenueManager(context, config, store, "google", restarted);
            second.setEventHandler(handler);
            second.onQueryProducts();
            assertTrue(awaitRevenue(3).get(0).contains("\"sku\":\"gems\""));
            restarted.shutdown();
        } finally {
            // The handler is destroyed even when an assertion fails, so it does not stay
            // subscribed to the shared bus.
            handler.onDestroy();
        }
    }

    @Test
    public void aFreeTrialIsReportedWithItsFlagsAndNoPrice() throws Exception {
        BillingClient.addProduct(VIP);
        BillingClient.approvePurchase("vip");
        // The renewal answer marks the purchase as a free trial.
        answers.put("/v2/subscription/renewal/", "{\"renewal\":{\"productId\":\"vip\",\"isFreeTrial\":true,"
                + "\"renewalStatus\":\"SUCCESS\",\"userId\":\"user-1\"}}");
        iap = Iap.create(config("csdk.gluIAP.disabled.configUpdate", true, "csdk.gluIAP.disabled.setUIDFromRTConf", false,
                "csdk.gluIAP.iapValidation.applicationId", "com.test.game",
                "csdk.gluIAP.iapValidation.endpoint", endpoint, "csdk.gluIAP.iapValidation.subscriptionEndpoint", endpoint));

        iap.purchase("vip");

        String tx = Iap.await("GluIAP.onPurchaseEvent", 1).get(0).split(", ")[3];
        // awaitRevenue returns the revenue list itself, so revenue.get(0) is the same event.
        Map<String, Object> tracked = JsonUtil.toMap(awaitRevenue(3).get(0).substring(revenue.get(0).indexOf('{')));
        // A free trial is reported with price 0, ft set to 1 and no amt.
        assertEquals(0.0, ((Number) tracked.get("price")).doubleValue(), 0);
        Map<String, Object> data = JsonUtil.toMap(JsonUtil.toJson(tracked.get("data")));
        assertEquals(1L, data.get("ft"));
        assertNull(data.get("amt"));
        // The renewal lookup path holds the application id, the store, user-1 and the transaction
        // as renewalId.
        assertTrue(requests.contains("GET /v2/subscription/renewal/game/com.test.game/store/googleplay/user/user-1/renewalId/" + tx));
    }
}
