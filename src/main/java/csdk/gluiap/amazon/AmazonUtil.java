/*
 * Decides whether the Amazon purchasing path can be used, from three checks. It tests whether the
 * com.amazon.venezia package is installed, whether the app's installer package name starts with
 * "com.amazon", and whether the PurchasingService class can be loaded. Each result is logged.
 */
package csdk.gluiap.amazon;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import csdk.glumarketing.util.log.YLogger;

public class AmazonUtil {
    /**
     * Once set, every later call returns false without rerunning the checks; a true result is
     * recomputed on each call.
     */
    private static boolean sAmazonUnavailable = false;

    public static boolean amazonStoreAvailable(Context context, YLogger log) {
        if (sAmazonUnavailable) {
            return false;
        }

        boolean installed;
        try {
            context.getPackageManager()
                    .getApplicationInfo("com.amazon.venezia", 0);
            installed = true;

        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        log.i("AMAZON.APPSTORE", "y", installed);

        boolean installer;
        try {
            PackageManager packageManager = context.getPackageManager();
            String installingPackageName;
            // Android R and later read the installer from InstallSourceInfo; earlier versions use
            // getInstallerPackageName. A null name or a lookup error counts as not installed by
            // Amazon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo installSourceInfo =
                        packageManager.getInstallSourceInfo(context.getPackageName());
                installingPackageName = installSourceInfo.getInstallingPackageName();
            } else {
                installingPackageName =
                        packageManager.getInstallerPackageName(context.getPackageName());
            }
            if (installingPackageName != null) {
                installer = installingPackageName.startsWith("com.amazon");
            } else {
                installer = false;
            }
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e ) {
            installer = false;
        }
        log.i("AMAZON.INSTALLER", "y", installer);

        boolean purchasingService;
        try {
            Class.forName("com.amazon.device.iap.PurchasingService");
            purchasingService = true;
        } catch (Exception ex) {
            purchasingService = false;
            log.e("AMAZON.PURCHASING.SERVICE",
                    "e", ex,
                    "message", ex.getMessage());
        }
        log.i("AMAZON.PURCHASING.SERVICE", "y", purchasingService);

        // The store is available when the SDK class loads and at least one install check holds.
        // For example, with the SDK class present and the appstore package installed, the app
        // counts as available even if another store installed it; with the SDK class missing it is
        // unavailable regardless.
        sAmazonUnavailable = !purchasingService || (!installed && !installer);
        log.i("IS.AMAZON", "y", !sAmazonUnavailable);

        return !sAmazonUnavailable;
    }
}
