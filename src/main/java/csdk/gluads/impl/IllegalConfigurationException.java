/*
 * Unchecked error carrying a message about a config value that cannot be used.
 */
package csdk.gluads.impl;

public class IllegalConfigurationException extends RuntimeException {
    public IllegalConfigurationException(String message) {
        super(message);
    }
}
