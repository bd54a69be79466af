/*
 * Debug switches; isToastEnabled is the only one and starts false.
 */
package csdk.gluads;

public class DebugSettings {
    public boolean isToastEnabled;
}
