package csdk.glucentralservices.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's own consent dialog. The config is a JSON object whose "title" and "message" are shown.
 * The listener hears "shown" when the dialog appears, then "accepted" or "declined" both as an
 * event and as the status, as the user chooses.
 */
public class ConsentUI {
    public static final String STATUS_ACCEPTED = "accepted";
    public static final String STATUS_DECLINED = "declined";

    private final Activity mActivity;

    public ConsentUI(Activity activity) {
        mActivity = activity;
    }

    public void showConsent(String config, final IConsentListener listener) throws JSONException {
        JSONObject json = new JSONObject(config);
        new AlertDialog.Builder(mActivity)
                .setTitle(json.optString("title"))
                .setMessage(json.optString("message"))
                .setCancelable(false)
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConsentEventReceived(STATUS_ACCEPTED);
                        listener.onConsentStatusReceived(STATUS_ACCEPTED, null);
                    }
                })
                .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConsentEventReceived(STATUS_DECLINED);
                        listener.onConsentStatusReceived(STATUS_DECLINED, null);
                    }
                })
                .show();
        listener.onConsentEventReceived("shown");
    }
}
