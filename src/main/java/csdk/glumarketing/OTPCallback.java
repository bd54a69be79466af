package csdk.glumarketing;

/**
 * Receives a single result: a success flag and the error text, null on success.
 */
public interface OTPCallback {
    void onResult(boolean success, String error);
}
