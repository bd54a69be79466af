// Stand-in for Google Play Age Signals' manager factory (a Play Store service the device here
// lacks): the called member.
package com.google.android.play.agesignals;

import android.content.Context;

public class AgeSignalsManagerFactory {
    public static AgeSignalsManager create(Context context) {
        return new AgeSignalsManager();
    }
}
