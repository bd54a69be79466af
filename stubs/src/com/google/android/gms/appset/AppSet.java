// Stand-in for Google Play services' app set ID API (a device service, not available here): the called members.
package com.google.android.gms.appset;

import android.content.Context;

public final class AppSet {
    private AppSet() {}

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient();
    }
}
