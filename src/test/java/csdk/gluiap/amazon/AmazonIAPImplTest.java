/*
 * Drives the Amazon store implementation against a local HTTP server used as the validation
 * endpoint, covering connect, catalog queries and the purchase flow. setUp resets static state in
 * PurchasingService, AmazonUtil and AmazonIAPListener, installs the appstore package, starts the
 * server and subscribes to price events. It then creates the service and pumps the main looper
 * until connect has written the locale. Tests read native callbacks recorded by Iap, log lines
 * through ShadowLog, and the bodies of POST requests that reached the server.
 */
package csdk.gluiap.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Iap.config;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import csdk.gluiap.IInAppPurchase;
import csdk.glucentralservices.kvstore.StringStore;
import csdk.glumarketing.eventbus.GluEventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import testsupport.Iap;

/** The Amazon store (stand-in answers unpaid) and its licence check (always refused). */
@RunWith(RobolectricTestRunner.class)
public class AmazonIAPImplTest {
    private final GluEventBus bus = GluEventBus.SHARED;
    private final List<Object> tokens = new ArrayList<>();
    /**
     * Both lists are synchronized because bus callbacks and HTTP handler threads add to them while
     * the test thread reads them.
     */
    private final List<String> prices = Collections.synchronizedList(new ArrayList<>());
    private final List<String> validations = Collections.synchronizedList(new ArrayList<>());
    private HttpServer gvs;
    private IInAppPurchase iap;

    @Before
    public void setUp() throws Exception {
        Iap.freshProcess();
        PurchasingService.reset();
        // The locale is cleared so that the wait loop at 204 can tell when connect has stored a
        // new one.
        StringStore.set(StringStore.Key.LOCALE, null);
        // A new process: the store's availability and the listener registration are found anew.
        Field unavailable = AmazonUtil.class.getDeclaredField("sAmazonUnavailable");
        unavailable.setAccessible(true);
        unavailable.set(null, false);
        Field instance = AmazonIAPListener.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The device has the Amazon Appstore.
        PackageInfo appstore = new PackageInfo();
        appstore.packageName = "com.amazon.venezia";
        appstore.applicationInfo = new ApplicationInfo();
        appstore.applicationInfo.packageName = appstore.packageName;
        shadowOf(UnityPlayer.currentActivity.getPackageManager()).installPackage(appstore);

        // Port 0 lets the OS pick a free port, and the endpoint at 201 is built from the port
        // actually bound.
        gvs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gvs.createContext("/gvs/v2/receipt/amazon", exchange -> {
            // Revenue reporting also asks (GET) for the receipt; the validations are the POSTs.
            if (exchange.getRequestMethod().equals("POST")) validations.add(exchange.getRequestMethod() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Every request, GET or POST, gets HTTP 200 with success true.
            byte[] body = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        gvs.start();
        // Each price event is stored as "action productId price", for example "productPrice noads
        // $2.99".
        tokens.add(bus.subscribe(GluEventBus.GLOBAL_TOKEN, "@test.prices", List.of("#csdk.gluIAP.evt"),
                (b, token, id, evt) -> prices.add(evt.action + " " + evt.data.get("productId") + " " + evt.data.get("price"))));
        // Config update is disabled, so the delegate is built right away from this config and its
        // validation endpoint points at the local server.
        iap = Iap.create(config("csdk.gluIAP.store", "amazon", "csdk.gluIAP.disabled.configUpdate", true,
                "csdk.gluIAP.iapValidation.endpoint", "http://127.0.0.1:" + gvs.getAddress().getPort()));
        // connect: the store reports its user and marketplace.
        for (int i = 0; i < 1000 && StringStore.get(StringStore.Key.LOCALE) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() {
        iap.destroy();
        for (Object token : tokens) bus.unsubscribe(token);
        gvs.stop(0);
    }

    /**
     * Waits for n purchase callbacks, takes the n-th, and splits the text between the first '['
     * and the final character on ", ". For example, "GluIAP.onPurchaseEvent[7, coins, purchased,
     * ...]" gives ["7", "coins", "purchased", ...]. Index 1 is the product, 2 the state, 3 the
     * transaction, 4 the Base64 receipt and 6 the error.
     */
    private static String[] purchaseEvent(int n) throws InterruptedException {
        String call = Iap.await("GluIAP.onPurchaseEvent", n).get(n - 1);
        return call.substring(call.indexOf('[') + 1, call.length() - 1).split(", ");
    }

    /**
     * Returns true when any message logged under the tag contains the text as a substring.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void connectSetsTheMarketplaceLocaleAndTheLicenceCheckIsRefused() throws Exception {
        // The expected value keeps the default language and takes the country from the
        // marketplace; for an "en" default this is "en_US".
        assertEquals(new java.util.Locale(java.util.Locale.getDefault().getLanguage(), "US").toString(),
                StringStore.get(StringStore.Key.LOCALE));
        assertTrue(logged("AmazonIAPImpl", "USERDATA.RESPONSE MarketPlace=US"));
        assertTrue(logged("AmazonIAPImpl", "USERDATA.RESPONSE CurrencyCode=USD"));
        assertTrue(logged("LicenseVerificationCall", "onLicenseCommandResponse: NOT_LICENSED"));
        // The full "onLicenseCommandResponse: " prefix is needed here, because "LICENSED" alone is
        // also a substring of the "NOT_LICENSED" message checked at 235.
        assertFalse(logged("LicenseVerificationCall", "onLicenseCommandResponse: LICENSED"));
    }

    @Test
    public void queryGivesTheCatalogInBatchesOf100AndPublishesEachPriceButNoSubscription() throws Exception {
        // 150 SKUs are registered, then slots 148 and 149 are replaced by an entitlement and a
        // subscription. coins148 and coins149 stay registered but are never asked for.
        String[] skus = new String[150];
        for (int i = 0; i < skus.length; i++) {
            skus[i] = "coins" + i;
            PurchasingService.addProduct(skus[i], ProductType.CONSUMABLE, "$0.99");
        }
        skus[148] = "noads";
        PurchasingService.addProduct("noads", ProductType.ENTITLED, "$2.99");
        skus[149] = "vip";
        PurchasingService.addProduct("vip", ProductType.SUBSCRIPTION, "$4.99");

        iap.queryProducts(skus);

        String event = Iap.await("GluIAP.onQueryEvent2", 1).get(0);
        // The 150 requested SKUs go to the store as one request of 100 and one of 50.
        assertEquals(List.of(100, 50), PurchasingService.productDataRequests);
        assertTrue(event, event.contains("coins0 inapp $0.99 (0.99 USD)"));
        assertTrue(event, event.contains("noads inapp $2.99 (2.99 USD)"));
        assertFalse(event, event.contains("vip"));
        // The query event lists the products and then a null error; the subscription is left out
        // (257).
        assertTrue(event, event.endsWith("], null]"));
        // 149 price events: coins0 to coins147 plus noads, and nothing for vip.
        assertEquals(149, prices.size());
        assertTrue(prices.contains("productPrice noads $2.99"));
    }

    @Test
    public void aPurchaseEndsUnpaidUnlessApprovedThenItIsFulfilledAndOwnedReceiptsRestore() throws Exception {
        PurchasingService.addProduct("coins", ProductType.CONSUMABLE, "$0.99");
        PurchasingService.addProduct("noads", ProductType.ENTITLED, "$2.99");
        iap.purchase("coins");
        String[] unpaid = purchaseEvent(1);
        // Without approval the purchase ends in state "failed" with the error "StoreError:
        // FAILED".
        assertEquals(List.of("failed", "StoreError: FAILED"), List.of(unpaid[2], unpaid[6]));

        PurchasingService.approvePurchase("coins");
        PurchasingService.approvePurchase("noads");
        iap.purchase("coins");
        iap.purchase("noads");
        String[] coins = purchaseEvent(2);
        String[] noads = purchaseEvent(3);
        assertEquals(List.of("coins", "purchased", "noads", "purchased"), List.of(coins[1], coins[2], noads[1], noads[2]));
        // The receipt field is Base64 of JSON, and its receiptId equals the transaction id at
        // index 3.
        JSONObject receipt = new JSONObject(new String(Base64.decode(coins[4], Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals(coins[3], receipt.getString("receiptId"));
        // One validation POST for each approved purchase. The handler counts only POSTs, so
        // revenue GETs do not add to this number.
        assertEquals(2, validations.size());
        // substring(5) drops the "POST " prefix the handler put in front of the body.
        assertEquals(PurchasingService.USER.getUserId(), new JSONObject(validations.get(0).substring(5)).getString("userId"));

        iap.consumePurchase("coins", coins[3]);
        iap.consumePurchase("noads", noads[3]);
        iap.restorePurchases();
        // The call count at 289 is read right after this query's answer arrives, so it assumes the
        // consume and restore callbacks were delivered before then.
        iap.queryProducts(new String[] {"coins"});
        Iap.await("GluIAP.onQueryEvent2", 1);
        List<String> events = Iap.calls("GluIAP.onPurchaseEvent");
        // Six purchase callbacks in all. The fourth reports coins as consumed and the sixth
        // reports noads as restored, both under their original transaction ids.
        assertEquals(6, events.size());
        assertTrue(events.get(3), events.get(3).startsWith("GluIAP.onPurchaseEvent[7, coins, consumed, " + coins[3]));
        assertTrue(events.get(5), events.get(5).startsWith("GluIAP.onPurchaseEvent[7, noads, restored, " + noads[3]));
    }
}
