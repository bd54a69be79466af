/*
 * Gives a marketing test a Robolectric activity, a recorder on the shared GluEventBus and a record
 * of the SDKs it creates. A test builds it with the channels to record, then creates SDKs through
 * create or track, publishes events and waits with await or delegate. It must end with close,
 * which waits for each created SDK's delegate and replayed queue, destroys the SDK, and then
 * removes the recorder from the shared bus. Events can be appended from other threads, so the list
 * is synchronized and events(prefix) copies it under its lock.
 */
package csdk.glumarketing;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.impl.QueuingMarketing;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;

/** Test helper: an activity, the marketing SDKs a test creates, and what the shared bus carries. */
class MarketingRun {
    /**
     * setup() creates, starts and resumes the activity before any SDK is handed it.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /** "channel action data" of each event on the recorded channels, in order. */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Every SDK passed to create or track, destroyed in this order by close.
     */
    private final List<IMarketing> created = new ArrayList<>();
    /**
     * Subscription tokens that close unsubscribes; this stays empty when no channels were given.
     */
    private final List<Object> tokens = new ArrayList<>();

    MarketingRun(String... channels) {
        // With no channels nothing subscribes, so events stays empty for the whole test.
        if (channels.length > 0) {
            // The handler joins fields with spaces; data is written with its toString, so a map
            // prints in that map's own order.
            tokens.add(GluEventBus.SHARED.subscribe(GluEventBus.GLOBAL_TOKEN, "@test.recorder", List.of(channels),
                    (bus, token, id, evt) -> events.add(evt.channel + " " + evt.action + " " + evt.data)));
        }
    }

    /** Single quotes stand for double quotes. */
    static String json(String text) {
        // For example json("{'a':1}") gives {"a":1}; every single quote is replaced, including any
        // inside a value.
        return text.replace('\'', '"');
    }

    /** A config of a Pinpoint app; sdkExtra goes inside csdk.gluMarketing. */
    static String config(String sdkExtra) {
        // With sdkExtra "'x':1" the gluMarketing object becomes {"pinpoint":{...},"x":1}; an empty
        // string adds no comma and nothing else.
        return json("{'csdk':{'gluMarketing':{'pinpoint':{'identityPoolId':'us-east-1:pool','region':'us-east-1',"
                + "'appId':'app1'}" + (sdkExtra.isEmpty() ? "" : "," + sdkExtra) + "}}}");
    }

    IMarketing create(String configJson) {
        // The SDK is tracked before it is returned, so close destroys it even if the test fails
        // later.
        return track(new GluMarketingFactory().createMarketing(activity, configJson, null));
    }

    IMarketing track(IMarketing marketing) {
        created.add(marketing);
        return marketing;
    }

    void publish(String channel, String action, Map<String, Object> data) {
        // Every event is sent with the sender "@test" through the global token.
        GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event(channel, action, "@test", data));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds; the final assertTrue
        // fails the test if the condition is still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the queuing SDK has its delegate and has replayed its queue, and returns the delegate. */
    static Object delegate(IMarketing queuing) throws Exception {
        // The private fields are read by reflection, so their names must match those declared in
        // QueuingMarketing.
        Field marketing = QueuingMarketing.class.getDeclaredField("marketing");
        Field queue = QueuingMarketing.class.getDeclaredField("mQueue");
        marketing.setAccessible(true);
        queue.setAccessible(true);
        await(() -> {
            // Both fields are read while holding the SDK object's monitor, so the delegate and the
            // queue are seen at one moment.
            synchronized (queuing) {
                try {
                    return marketing.get(queuing) != null && ((Queue<?>) queue.get(queuing)).isEmpty();
                } catch (IllegalAccessException e) {
                    // BooleanSupplier cannot throw a checked exception, so it is rethrown as an
                    // AssertionError.
                    throw new AssertionError(e);
                }
            }
        });
        return marketing.get(queuing);
    }

    List<String> events(String prefix) {
        List<String> found = new ArrayList<>();
        // Iterating a synchronized list needs its lock held by hand; the copy lets callers read
        // without it.
        synchronized (events) {
            for (String event : events) {
                if (event.startsWith(prefix)) found.add(event);
            }
        }
        return found;
    }

    /** Destroys what the test created, once it exists, and leaves the bus. */
    void close() throws Exception {
        for (IMarketing marketing : created) {
            // Waiting first makes onDestroy run only after the delegate exists and every queued
            // call has been replayed.
            delegate(marketing);
            marketing.onDestroy();
        }
        for (Object token : tokens) {
            GluEventBus.SHARED.unsubscribe(token);
        }
    }

    /**
     * Returns the event types in the order of the given list.
     */
    static Collection<String> types(List<com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsEvent> events) {
        List<String> types = new ArrayList<>();
        for (com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsEvent event : events) types.add(event.getEventType());
        return types;
    }
}
