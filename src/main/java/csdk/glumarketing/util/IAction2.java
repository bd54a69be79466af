/*
 * A callback that takes two values and returns nothing.
 */
package csdk.glumarketing.util;

public interface IAction2<A, B> {
    void apply(A a, B b);
}
