/*
 * Checks push handling in a fresh process: creating the Firebase messaging service more than once
 * installs Helpshift only once, and a push whose origin is "helpshift" is handed to Helpshift and
 * leaves no job pending in JobScheduler.
 */
package csdk.glucustomersupport.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Helpshift;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import testsupport.Push;

@RunWith(RobolectricTestRunner.class)
public class CustomerSupportPushTest {
    @Before
    public void setUp() throws Exception {
        Push.freshProcess();
    }

    @Test
    public void helpshiftPushGoesToHelpshiftAndNotToEadpWhichIsInstalledOnce() throws Exception {
        FirebaseMessagingService messaging = Push.messagingService();
        // The second creation must not install Helpshift again.
        Push.messagingService();
        assertEquals(1, Helpshift.installs);

        Map<String, String> data = Map.of("origin", "helpshift", "alert", "An agent replied");
        messaging.onMessageReceived(new RemoteMessage(data, null));
        assertEquals(List.of(data), Helpshift.pushes);
        // An empty JobScheduler shows the push was not also scheduled for another handler.
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }
}
