/*
 * StringStore is a static key-value store of strings: each value can be read or written through
 * its Key enum or through the enum constant's name as a string, and setting null clears the value.
 */
package csdk.glucentralservices.kvstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

public class StringStoreTest {
    @Before
    public void setUp() {
        // Clears every key first because the store is static and keeps values between tests.
        for (StringStore.Key key : StringStore.Key.values()) StringStore.set(key, null);
    }

    @Test
    public void oneStoreServesTheKeysAndTheStringApi() {
        StringStore.init();
        StringStore.set(StringStore.Key.ANALYTICS_ID, "device-1");
        StringStore.set("USER_ID", "player-7");

        assertEquals("device-1", StringStore.get("ANALYTICS_ID"));
        assertEquals("player-7", StringStore.get(StringStore.Key.USER_ID));

        StringStore.set("ANALYTICS_ID", null);
        assertNull(StringStore.get(StringStore.Key.ANALYTICS_ID));
    }
}
