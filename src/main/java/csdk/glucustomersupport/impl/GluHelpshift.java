package csdk.glucustomersupport.impl;

import android.app.Application;

import com.helpshift.Helpshift;

/**
 * Installs the Helpshift SDK. The messaging services call this from their onCreate, so it runs in
 * each process that gets a push; only the first call in a process installs.
 */
public class GluHelpshift {
    private static boolean sInstalled;

    public static synchronized void internal_Install(Application application) {
        if (sInstalled) {
            return;
        }
        Helpshift.install(application);
        sInstalled = true;
    }
}
