/*
 * Exercises the Google Play billing implementation for catalog queries, purchases, validation,
 * restore, consume and purchases started from the bus, checking the callbacks sent to native. The
 * billing client keeps a static catalog and approval list that each test fills. A local HTTP
 * server records the method and body of every validation request and answers with gvsAnswer, which
 * a test can change before purchasing.
 */
package csdk.gluiap.googlev3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Iap.config;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpServer;

import csdk.gluiap.IInAppPurchase;
import csdk.glumarketing.eventbus.GluEventBus;

import org.json.JSONObject;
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
import java.util.List;
import java.util.Map;

import testsupport.Iap;

/** Store operations on Google Play (the billing stand-in answers unpaid), events to native. */
@RunWith(RobolectricTestRunner.class)
public class GoogleIAPImplTest {
    /**
     * Product details in the billing client's JSON form; price_amount_micros 990000 is 0.99 in
     * millionths of the currency unit.
     */
    private static final String GEMS = "{\"productId\":\"gems\",\"type\":\"inapp\",\"title\":\"Gems\","
            + "\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}";
    private static final String VIP = "{\"productId\":\"vip\",\"type\":\"subs\",\"title\":\"VIP\","
            + "\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\"}";

    private HttpServer gvs;
    private final List<String> validations = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile because the server's handler thread reads it while the test thread may replace it.
     */
    private volatile String gvsAnswer = "{\"success\":true}";
    private IInAppPurchase iap;

    @Before
    public void setUp() throws Exception {
        Iap.freshProcess();
        gvs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gvs.createContext("/gvs/v2/receipt/googleplay", exchange -> {
            validations.add(exchange.getRequestMethod() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = gvsAnswer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        gvs.start();
        // The applicationId set here must come back in the validation body (400).
        iap = Iap.create(config("csdk.gluIAP.disabled.configUpdate", true,
                "csdk.gluIAP.iapValidation.applicationId", "com.test.game",
                "csdk.gluIAP.iapValidation.endpoint", "http://127.0.0.1:" + gvs.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        iap.destroy();
        gvs.stop(0);
    }

    /** The fields of the n-th onPurchaseEvent: handle, productId, state, transactionId, receipt, validation body, error, extra. */
    private static String[] purchaseEvent(int n) throws InterruptedException {
        String call = Iap.await("GluIAP.onPurchaseEvent", n).get(n - 1);
        return call.substring(call.indexOf('[') + 1, call.length() - 1).split(", ");
    }

    @Test
    public void queryGivesTheCatalogsProductsAndAnErrorWhenTheStoreHasNone() throws Exception {
        iap.queryProducts(new String[] {"gems"});
        // With nothing in the catalog, the query answers an empty list together with the store's
        // error text.
        assertEquals("GluIAP.onQueryEvent2[7, [], StoreError: responseCode=4 debugMessage=Item unavailable]",
                Iap.await("GluIAP.onQueryEvent2", 1).get(0));

        BillingClient.addProduct(GEMS);
        BillingClient.addProduct(VIP);
        // The unknown SKU is simply left out. Each found product is rendered as "id type price
        // (amount currency)".
        iap.queryProducts(new String[] {"gems", "vip", "unknown"});
        assertEquals("GluIAP.onQueryEvent2[7, [gems inapp $0.99 (0.99 USD), vip subs $4.99 (4.99 USD)], null]",
                Iap.await("GluIAP.onQueryEvent2", 2).get(1));
    }

    @Test
    public void aPurchaseEndsUnpaidUnlessApprovedThenItIsValidatedReportedRestoredAndConsumed() throws Exception {
        BillingClient.addProduct(GEMS);
        iap.purchase("gems");
        String[] unpaid = purchaseEvent(1);
        // The unpaid purchase reports "failed" with a "null" transaction id and sends no
        // validation request (390).
        assertEquals(List.of("gems", "failed", "null"), List.of(unpaid[1], unpaid[2], unpaid[3]));
        assertEquals("StoreError: responseCode=1 debugMessage=Not paid", unpaid[6]);
        assertEquals(List.of(), validations);

        BillingClient.approvePurchase("gems");
        iap.purchase("gems");
        String[] paid = purchaseEvent(2);
        assertEquals(List.of("gems", "purchased", "null"), List.of(paid[1], paid[2], paid[6]));
        String tx = paid[3];
        // The receipt is Base64 of JSON whose purchaseToken is the transaction id.
        JSONObject receipt = new JSONObject(new String(Base64.decode(paid[4], Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals(tx, receipt.getString("purchaseToken"));
        JSONObject sent = new JSONObject(validations.get(0).substring("POST ".length()));
        assertEquals("com.test.game", sent.getString("applicationId"));
        // The posted body carries the receipt as a JSON string, and field 5 of the event is
        // exactly the body that was posted (402).
        assertEquals(receipt.toString(), new JSONObject(sent.getString("receipt")).toString());
        assertEquals(paid[5], sent.toString());

        iap.restorePurchases();
        String[] restored = purchaseEvent(3);
        // Restore reports the same transaction id as the earlier purchase.
        assertEquals(List.of("gems", "restored", tx), List.of(restored[1], restored[2], restored[3]));

        iap.consumePurchase("gems", tx);
        String[] consumed = purchaseEvent(4);
        assertEquals(List.of("gems", "consumed", tx), List.of(consumed[1], consumed[2], consumed[3]));
    }

    @Test
    public void aPurchaseTheValidationServiceRefusesFails() throws Exception {
        // Even with HTTP 200, success false fails the purchase, and the error text names the HTTP
        // code and the errorCode.
        gvsAnswer = "{\"success\":false,\"errorCode\":\"INVALID_RECEIPT\"}";
        BillingClient.addProduct(GEMS);
        BillingClient.approvePurchase("gems");

        iap.purchase("gems");

        String[] refused = purchaseEvent(1);
        assertEquals(List.of("gems", "failed"), List.of(refused[1], refused[2]));
        assertTrue(refused[6], refused[6].startsWith("ValidationError: HTTP 200 INVALID_RECEIPT"));
    }

    @Test
    public void purchaseIAPOnTheBusStartsAPurchase() throws Exception {
        BillingClient.addProduct(GEMS);
        BillingClient.approvePurchase("gems");
        // The product is queried and its answer awaited before the bus request, so the purchase
        // starts with the catalog already loaded.
        iap.queryProducts(new String[] {"gems"});
        Iap.await("GluIAP.onQueryEvent2", 1);

        // A "purchaseIAP" event on "#csdk.gluIAP" with a "product" entry starts the same purchase
        // flow as a direct purchase call.
        GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluIAP", "purchaseIAP",
                "@csdk.gluMarketing", Map.of("product", "gems")));

        String[] paid = purchaseEvent(1);
        assertEquals(List.of("gems", "purchased"), List.of(paid[1], paid[2]));
    }
}
