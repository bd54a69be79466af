/*
 * Exercises delivery on GluEventBus.SHARED: each subscriber of a channel gets an event even when
 * an earlier handler throws, a handler receives its own token, ConfigGetterEventHandler turns a
 * request into a configRequested event and a reconfigure event into a callback, and an
 * unsubscribed handler gets nothing more. The bus is process-wide, so every token is kept and
 * unsubscribed after each test, or handlers would leak into later tests.
 */
package csdk.glumarketing.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The SDKs' GluEventBus handlers reach each other through the one ServerEventBus. */
@RunWith(RobolectricTestRunner.class)
public class GluEventBusTest {
    private final GluEventBus bus = GluEventBus.SHARED;
    private final List<Object> tokens = new ArrayList<>();

    @After
    public void tearDown() {
        // Runs after each test, even a failed one.
        for (Object token : tokens) bus.unsubscribe(token);
    }

    /**
     * Builds a reconfigure event carrying jsonConfig {"a":1} and the given source.
     */
    private static GluEventBus.Event reconfigure(String source) {
        return new GluEventBus.Event("#csdk.gluMarketing", "reconfigure", "@test.app",
                Map.<String, Object>of("jsonConfig", "{\"a\":1}", "source", source));
    }

    @Test
    public void everySubscriberOfTheChannelGetsTheEventDespiteAThrowingOneAndNoneAfterUnsubscribe() {
        // The test relies on the bus being connected before anything subscribes.
        assertTrue(bus.isConnected());
        List<String> got = new ArrayList<>();
        // A one-element array, because the lambda can only capture effectively final locals.
        Object[] ownToken = new Object[1];
        tokens.add(bus.subscribe(GluEventBus.GLOBAL_TOKEN, "@test.thrower", List.of("#csdk.gluMarketing"),
                (b, token, id, evt) -> {
                    got.add(id + " " + evt.action);
                    // Throws after recording, so the later assertions prove the recorder still
                    // receives the event.
                    throw new UnsupportedOperationException(evt.action);
                }));
        // The recorder's token is kept apart so it can be unsubscribed halfway through.
        Object recorder = bus.subscribe(GluEventBus.GLOBAL_TOKEN, "@test.recorder", List.of("#csdk.gluMarketing"),
                (b, token, id, evt) -> {
                    ownToken[0] = token;
                    got.add(id + " " + evt.action + " " + evt.data.get("source") + " from " + evt.sender);
                });
        tokens.add(recorder);
        List<String> configs = new ArrayList<>();
        List<String> requests = new ArrayList<>();
        // Listens on the ".evt" channel, where the getter's request appears.
        tokens.add(bus.subscribe(GluEventBus.GLOBAL_TOKEN, "@test.host", List.of("#csdk.gluMarketing.evt"),
                (b, token, id, evt) -> requests.add(evt.action + " " + evt.data.get("jsonConfig"))));
        // The last argument, "{}", is the config sent with the request, as the later assertion
        // shows.
        ConfigGetterEventHandler getter = ConfigGetterEventHandler.subscribe(bus, GluEventBus.GLOBAL_TOKEN,
                (json, source) -> configs.add(source + " " + json), "{}");

        // A single requestConfig call yields exactly one configRequested event carrying "{}".
        getter.requestConfig(0);
        bus.publish(GluEventBus.GLOBAL_TOKEN, reconfigure("remote"));

        assertEquals(List.of("configRequested {}"), requests);
        assertEquals(List.of("remote {\"a\":1}"), configs);
        // Thrower first, then recorder: delivery follows subscription order.
        assertEquals(List.of("@test.thrower reconfigure", "@test.recorder reconfigure remote from @test.app"), got);
        // The token passed to a handler equals the one subscribe returned.
        assertEquals(recorder, ownToken[0]);

        bus.unsubscribe(recorder);
        bus.publish(GluEventBus.GLOBAL_TOKEN, reconfigure("again"));
        // After unsubscribe only the thrower gets the second event.
        assertEquals(List.of("@test.thrower reconfigure", "@test.recorder reconfigure remote from @test.app",
                "@test.thrower reconfigure"), got);
        // The getter's callback did not run for the "again" event.
        assertEquals(List.of("remote {\"a\":1}"), configs);
    }
}
