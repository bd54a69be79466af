// Stand-in for the Batch push SDK (a push service, not available here): the members PushService calls.
package com.batch.android;

import android.content.Context;
import android.content.Intent;

public final class Batch {
    private Batch() {}

    public static final class Push {
        private Push() {}

        /** Copies the push's extras onto the intent the notification opens. */
        public static void appendBatchData(Intent from, Intent to) {
            if (from.getExtras() != null) to.putExtras(from.getExtras());
        }

        /** Batch would count the display; here it is only logged. */
        public static void onNotificationDisplayed(Context context, Intent intent) {
            android.util.Log.i("Batch", "notification displayed " + intent.getExtras());
        }
    }
}
