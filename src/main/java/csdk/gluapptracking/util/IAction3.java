/*
 * A three-argument callback with no result; GluAppTrackingConfigEventHandler's initFn gets config,
 * source and runtime config through it.
 */
package csdk.gluapptracking.util;

public interface IAction3<A, B, C> {
    void apply(A a, B b, C c);
}
