package csdk.glumarketing;

/**
 * Receives a single result: a success flag and the phone number it refers to.
 */
public interface OTPCallback {
    void onResult(boolean success, String phoneNumber);
}
