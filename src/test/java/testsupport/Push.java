/*
 * Resets the process-wide static state that push tests touch, so each test starts as a new process
 * would. It runs Launch.freshProcess, then uses reflection to clear private statics of the
 * notification service, the encryption manager, FirebaseApp and GluHelpshift, empties
 * JobIntentService's enqueuer map, and resets Helpshift's install counter and push list.
 * messagingService finds the service the manifest declares for com.google.firebase.MESSAGING_EVENT
 * and creates it through Robolectric.
 */
package testsupport;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.ea.eadp.notifications.EncryptionManager;
import com.ea.eadp.notifications.NotificationService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.helpshift.Helpshift;

import csdk.glucustomersupport.impl.GluHelpshift;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/** The push side of a new process, and the app's messaging service as Firebase finds and starts it. */
public final class Push {
    /**
     * Only static helpers; no instances.
     */
    private Push() {}

    /** Launch.freshProcess, plus the statics of the notification service, Firebase, the job queue and Helpshift. */
    public static void freshProcess() throws Exception {
        // Runs first, so the lifecycle, the native log and the Unity statics are reset before the
        // push statics.
        Launch.freshProcess();
        set(NotificationService.class, "ms_instance", null);
        set(EncryptionManager.class, "s_isInitialized", false);
        set(EncryptionManager.class, "s_aead", null);
        set(FirebaseApp.class, "defaultApp", null);
        set(GluHelpshift.class, "sInstalled", false);
        ((Map<?, ?>) field(JobIntentService.class, "sClassWorkEnqueuer").get(null)).clear();
        // Helpshift's install count and push list are plain statics, so they are reset directly.
        Helpshift.installs = 0;
        Helpshift.pushes.clear();
    }

    /** Creates the manifest's service for com.google.firebase.MESSAGING_EVENT. */
    public static FirebaseMessagingService messagingService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Restricting the query to the app's package keeps services from other packages out of the
        // match.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        // Takes the first matching service; get(0) throws if the manifest declares none.
        String name = context.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        // create() runs the service's onCreate; the cast fails unless the class extends
        // FirebaseMessagingService.
        return (FirebaseMessagingService) Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
    }

    /**
     * Looks up a declared field, private or not, of exactly that class, not of its superclasses.
     */
    private static Field field(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(Class<?> cls, String name, Object value) throws Exception {
        // A null target sets a static field.
        field(cls, name).set(null, value);
    }
}
