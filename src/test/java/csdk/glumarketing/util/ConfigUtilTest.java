/*
 * Checks that ConfigUtil reads dotted paths through a parsed JSON config and falls back to
 * defaults, converting types (string to boolean, number to string, integer to Long), and that
 * getMap rejects a non-map value. A second test fixes the hex form of Common.sha2 for one input.
 */
package csdk.glumarketing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfigUtilTest {
    @Test
    public void dottedPathsReadNestedValuesAndFallBackToDefaults() throws Exception {
        // Nested config holding a fractional number, a boolean written as a string, and two
        // integers.
        Map<String, Object> config = JsonUtil.parseJsonObject("{\"csdk\":{\"gluMarketing\":{"
                + "\"configUpdate\":{\"timeoutInSec\":2.5},\"enabled\":\"true\",\"tier\":3,\"name\":7}}}");

        // A delta of 0 requires the exact value.
        assertEquals(2.5, ConfigUtil.getDouble(config, "csdk.gluMarketing.configUpdate.timeoutInSec", 5), 0);
        // The gluIAP branch is missing, so the default 5 is returned.
        assertEquals(5, ConfigUtil.getDouble(config, "csdk.gluIAP.configUpdate.timeoutInSec", 5), 0);
        // The string "true" reads as true.
        assertTrue(ConfigUtil.getBoolean(config, "csdk.gluMarketing.enabled"));
        // A missing key reads as false.
        assertFalse(ConfigUtil.getBoolean(config, "csdk.gluMarketing.missing"));
        // The number 7 comes back as the string "7".
        assertEquals("7", ConfigUtil.getString(config, "csdk.gluMarketing.name"));
        // A null config returns the default without throwing.
        assertEquals("d", ConfigUtil.getString(null, "csdk.gluMarketing.name", "d"));
        // The integer 3 comes back as Long 3.
        assertEquals(Long.valueOf(3), ConfigUtil.getNullableLong(config, "csdk.gluMarketing.tier", null));
        // A missing key returns the given default, here null.
        assertNull(ConfigUtil.getNullableLong(config, "csdk.gluMarketing.cores", null));
        // Asking for a map where the path holds a number throws IllegalArgumentException.
        try {
            ConfigUtil.getMap(config, "csdk.gluMarketing.tier");
            fail("a number is not a map");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void sha2KeepsTheLeadingZeroOfADigest() throws Exception {
        // The expected value is uppercase hex whose first digit is 0.
        assertEquals("092081140B677B45DBE983B2F0D4AE0259FF2945BFA82F996FD7F6CAC6916862", Common.sha2("user-7"));
    }
}
