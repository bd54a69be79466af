package csdk.glucentralservices.consent;

public interface IConsentListener {
    void onConsentStatusReceived(String status, Throwable error);

    void onConsentEventReceived(String event);
}
