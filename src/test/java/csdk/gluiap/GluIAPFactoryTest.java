/*
 * Checks that creating the IAP service returns a QueuingInAppPurchase at once and builds its real
 * delegate only later, either from the config that comes back over the event bus or from the app's
 * own config once a timeout passes. The tests listen on the IAP event channel for the config
 * request, answer it with a published reconfigure event, and read the private mDelegate field
 * through reflection to see which implementation was built. Each test starts from
 * Iap.freshProcess, and tearDown destroys the service and drops every bus subscription so that the
 * shared bus carries nothing into the next test.
 */
package csdk.gluiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Iap.config;

import android.os.Looper;

import csdk.gluiap.impl.DummyInAppPurchase;
import csdk.gluiap.impl.QueuingInAppPurchase;
import csdk.glumarketing.eventbus.GluEventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import testsupport.Iap;

/** Native creates the IAP service through GluIAPNativeBridge.createGluIAP. */
@RunWith(RobolectricTestRunner.class)
public class GluIAPFactoryTest {
    private final GluEventBus bus = GluEventBus.SHARED;
    /**
     * Subscription tokens are kept here so that tearDown can unsubscribe each one, because
     * GluEventBus.SHARED outlives a single test.
     */
    private final List<Object> tokens = new ArrayList<>();
    private IInAppPurchase iap;

    @Before
    public void setUp() throws Exception {
        Iap.freshProcess();
    }

    @After
    public void tearDown() {
        // The field stays null when Iap.create threw, so destroy is skipped in that case.
        if (iap != null) iap.destroy();
        for (Object token : tokens) bus.unsubscribe(token);
    }

    /**
     * Polls the private mDelegate field every 10 ms for up to 10 seconds and returns the first
     * non-null value. Each read is made while holding the iap object's monitor. If the field is
     * still null when time runs out, an AssertionError fails the test.
     */
    private static Object delegate(IInAppPurchase iap) throws Exception {
        Field field = QueuingInAppPurchase.class.getDeclaredField("mDelegate");
        field.setAccessible(true);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            Object delegate;
            synchronized (iap) {
                delegate = field.get(iap);
            }
            if (delegate != null) return delegate;
        }
        throw new AssertionError("no delegate");
    }

    @Test
    public void createReturnsTheQueuingIapAtOnceAndBuildsItFromTheConfigTheBusSends() throws Exception {
        List<String> requests = new ArrayList<>();
        // Records the action and jsonConfig of each event on "#csdk.gluIAP.evt". The test expects
        // exactly one "configRequested" event, and it must carry the app config unchanged.
        tokens.add(bus.subscribe(GluEventBus.GLOBAL_TOKEN, "@test.host", List.of("#csdk.gluIAP.evt"),
                (b, token, id, evt) -> requests.add(evt.action + " " + evt.data.get("jsonConfig"))));
        // The app's config asks for validation without an endpoint: built from it, creation would fail.
        String appConfig = config("csdk.gluIAP.store", "google");

        iap = Iap.create(appConfig);
        // This query is issued before any config has arrived, so it has to wait in the queue: the
        // assertion at 73 finds no onQueryEvent2 reaching native yet.
        iap.queryProducts(new String[] {"gems"});

        assertTrue(iap instanceof QueuingInAppPurchase);
        assertEquals(List.of("configRequested " + appConfig), requests);
        assertEquals(List.of(), Iap.calls("GluIAP.onQueryEvent2"));

        // The remote config turns validation off, so a delegate can now be built from it. The
        // queued query then runs, and Iap.await sees its single onQueryEvent2.
        bus.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluIAP", "reconfigure", "@test.host",
                Map.of("jsonConfig", config("csdk.gluIAP.disabled.iapValidation", true), "source", "remote")));

        Iap.await("GluIAP.onQueryEvent2", 1);
    }

    @Test
    public void withoutAnAnswerOnTheBusTheAppConfigIsUsedAfterTheTimeout() throws Exception {
        // With timeoutInSec set to 2, the fallback to the app config is due after 2000 ms of
        // main-looper time.
        iap = Iap.create(config("csdk.gluIAP.configUpdate.timeoutInSec", 2, "csdk.gluIAP.disabled.iapValidation", true));
        iap.queryProducts(new String[] {"gems"});

        // Idling 1900 ms stays short of the 2000 ms timeout, and the real 300 ms sleep lets
        // background work settle, so the empty call list at 88 means the query is still held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        Thread.sleep(300);
        assertEquals(List.of(), Iap.calls("GluIAP.onQueryEvent2"));

        // Another 100 ms brings the looper clock to 2000 ms, the timeout fires, and the queued
        // query finally answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Iap.await("GluIAP.onQueryEvent2", 1);
    }

    @Test
    public void aDisabledSdkGetsTheDummy() throws Exception {
        // With config update off there is no wait for the bus, and with the SDK disabled the
        // delegate is the dummy.
        iap = Iap.create(config("csdk.disabled.gluIAP", true, "csdk.gluIAP.disabled.configUpdate", true));

        assertTrue(delegate(iap) instanceof DummyInAppPurchase);
    }

    @Test
    public void validationWithoutAnEndpointFailsTheCreationAndLeavesTheDummy() throws Exception {
        List<Throwable> thrown = new ArrayList<>();
        // The creation failure is thrown on another thread, so a default handler collects it. The
        // old handler is put back in the finally block so later tests keep normal crash handling.
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            iap = Iap.create(config("csdk.gluIAP.disabled.configUpdate", true));

            assertTrue(delegate(iap) instanceof DummyInAppPurchase);
            // Waits up to about 1 s for the uncaught exception. If none arrives, thrown.get(0) at
            // 114 fails the test with an index error.
            for (int i = 0; i < 100 && thrown.isEmpty(); i++) Thread.sleep(10);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertEquals("GVS application ID and base URL can't be null or empty.", thrown.get(0).getMessage());
    }
}
