package csdk.glucentralservices.webview;

public interface IWebViewListener {
    void onStatusReceived(String status, Throwable error);
}
