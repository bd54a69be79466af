/*
 * Makes a new YLogger on each call, tagged with the class's simple name.
 */
package csdk.glumarketing.util.log;

public class YLoggerFactory {
    public static YLogger getLogger(Class<?> cls) {
        return new YLogger(cls.getSimpleName());
    }
}
