package csdk.gluads.impl;

/** An SDK or component turned off by the config. */
public class DisabledException extends RuntimeException {
    public DisabledException() {
        super("Disabled.");
    }
}
