/*
 * Receives each intent together with the manager that delivered it.
 */
package csdk.glumarketing.util.broadcastmanager;

import android.content.Intent;

public interface ISubscriber {
    void onReceive(IBroadcastManger broadcastManger, Intent intent);
}
