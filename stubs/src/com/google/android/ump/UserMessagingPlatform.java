// Stand-in for Google's User Messaging Platform (a Play services consent service the device here
// lacks): the called members. No form can be shown here, so forms close at once with no error.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    private static final ConsentInformation sConsentInformation = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context) {
        return sConsentInformation;
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
