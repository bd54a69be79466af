package csdk.glucentralservices.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** A dialog showing one page in an android.webkit.WebView; the listener hears "closed" when it goes. */
public class WebView {
    public static final String STATUS_CLOSED = "closed";

    private final Activity mActivity;

    public WebView(Activity activity) {
        mActivity = activity;
    }

    public void show(String url, String config, final IWebViewListener listener) {
        android.webkit.WebView webView = new android.webkit.WebView(mActivity);
        webView.loadUrl(url);
        new AlertDialog.Builder(mActivity)
                .setView(webView)
                .setPositiveButton("Close", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.onStatusReceived(STATUS_CLOSED, null);
                    }
                })
                .show();
    }
}
