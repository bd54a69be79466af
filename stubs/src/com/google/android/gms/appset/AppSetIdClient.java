// Stand-in for Google Play services' app set ID client (a device service, not available here).
package com.google.android.gms.appset;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AppSetIdClient {
    /** This device has no Play services: the lookup fails, as it does on such a device. */
    public Task<AppSetIdInfo> getAppSetIdInfo() {
        return Tasks.forException(new GooglePlayServicesNotAvailableException(1));
    }
}
