/*
 * Extra settings handed to ad network setup; here only the Tapjoy connect state.
 */
package csdk.gluads;

import csdk.gluads.tapjoy.TapjoyConnectState;

public class CustomSettings {
    public TapjoyConnectState tapjoyConnectState;
}
