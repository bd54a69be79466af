/*
 * Checks that JsonUtil.toJson and parseJsonObject round-trip nested maps, lists, nulls, escaped
 * quotes and numbers to an equal map, that toMap and toList agree, and that null, empty or
 * malformed text gives an empty map or null rather than an exception.
 */
package csdk.glumarketing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {
    @Test
    public void nestedMapsListsAndNullSurviveARoundTrip() throws Exception {
        // A nested map with a key whose value is null.
        Map<String, Object> inner = new HashMap<>();
        inner.put("flag", true);
        inner.put("none", null);
        Map<String, Object> config = new HashMap<>();
        // 1L is used because the parsed integer must come back as a Long for equals to hold.
        config.put("list", Arrays.asList(1L, "two", null, inner));
        // The embedded double quote has to be escaped by toJson and restored on parsing.
        config.put("name", "x\"y");
        config.put("price", 4.99);

        String json = JsonUtil.toJson(config);
        Map<String, Object> back = JsonUtil.parseJsonObject(json);

        // Equality needs matching types too: 1L as Long, 4.99 as Double, and true as Boolean.
        assertEquals(config, back);
        // Checks directly that the null-valued key survives the round trip.
        assertTrue(((Map<?, ?>) ((List<?>) back.get("list")).get(3)).containsKey("none"));
        assertEquals(config, JsonUtil.toMap(json));
        // Null elements are kept inside a list.
        assertEquals(Arrays.asList("a", null), JsonUtil.toList("[\"a\",null]"));
    }

    @Test
    public void emptyOrBadInputGivesAnEmptyMapOrNullWithoutThrowing() throws Exception {
        // parseJsonObject returns an empty map for both null and "".
        assertEquals(new HashMap<String, Object>(), JsonUtil.parseJsonObject(null));
        assertEquals(new HashMap<String, Object>(), JsonUtil.parseJsonObject(""));
        // toMap returns null for text that is not valid JSON and for null.
        assertNull(JsonUtil.toMap("{not json"));
        assertNull(JsonUtil.toMap(null));
        // toList returns null for empty text and for a truncated array.
        assertNull(JsonUtil.toList(""));
        assertNull(JsonUtil.toList("[1,"));
    }
}
