/*
 * Receives Firebase Cloud Messaging pushes and token updates. Each incoming message is flattened
 * into an Intent, with the JSON "extra" payload expanded into "extra."-prefixed string extras and
 * "alert" renamed to "message". The Intent is then queued as work for FCMMessageService instead of
 * being processed inside the callback. New registration tokens are forwarded to
 * NotificationService.
 */
package com.ea.eadp.notifications;

import android.content.Intent;

import com.ea.eadp.foundation.Log;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMMessageReceiver extends FirebaseMessagingService {
    private static final String TAG = "FCMMessageReceiver";

    /**
     * The same job id is passed with every message that is enqueued.
     */
    private static final int HANDLE_NOTIFICATION_JOB_ID = 5556;

    /**
     * final prevents subclasses from replacing this hand-off to the service.
     */
    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        Log.debug(TAG, "Received Firebase RemoteMessage: %s", debugPrint(remoteMessage));

        Intent messageIntent = getIntentFromMessage(remoteMessage);
        // setClass points the intent at the service class before it is queued.
        messageIntent.setClass(getApplicationContext(), getIntentService());
        FCMMessageService.enqueueWork(this, getIntentService(), HANDLE_NOTIFICATION_JOB_ID, messageIntent);
    }

    @Override
    public final void onNewToken(String token) {
        NotificationService.getInstance().onNewToken(token);
    }

    private Class<?> getIntentService() {
        return FCMMessageService.class;
    }

    private Intent getIntentFromMessage(RemoteMessage remoteMessage) {
        Intent intent = new Intent();

        // The "extra" data value is a JSON object whose entries are added individually with an "extra." prefix.
        for (String key : remoteMessage.getData().keySet()) {
            if (key.equals("extra")) {
                HashMap<String, String> extras = parseExtras(remoteMessage.getData().get(key));
                for (String extra : extras.keySet()) {
                    intent.putExtra("extra." + extra, extras.get(extra));
                }
            } else if (key.equals("alert")) {
                // FCM notifications have the message body specified under the data key "alert"
                intent.putExtra("message", remoteMessage.getData().get(key));
            } else {
                intent.putExtra(key, remoteMessage.getData().get(key));
            }
        }

        // These three extras are added after the loop, so they replace any data keys with the same
        // names; the collapse key may be null.
        intent.putExtra("collapse_key", remoteMessage.getCollapseKey());
        intent.putExtra("appResumed", "false");
        intent.putExtra("isDeliverable", "false");

        return intent;
    }

    private HashMap<String, String> parseExtras(String jsonExtras) {
        // LinkedHashMap keeps the keys in insertion order when the extras are copied to the
        // intent.
        HashMap<String, String> parsedExtras = new LinkedHashMap<>();

        if (jsonExtras == null || jsonExtras.isEmpty()) {
            return parsedExtras;
        }

        try {
            JSONObject json = new JSONObject(jsonExtras);
            Iterator<String> keys = json.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                // If parsing fails partway through, the keys read so far are kept, so the result
                // can be partial; if the text is not valid JSON at all, the result is empty.
                parsedExtras.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            Log.error(TAG, "Could not deserialize extras in RemoteMessage data: %s", e.toString());
        }

        return parsedExtras;
    }

    /**
     * Builds a multi-line summary of the message's fields, used only for the debug log.
     */
    private String debugPrint(RemoteMessage remoteMessage) {
        StringBuilder sb = new StringBuilder();

        sb.append("{\n");
        sb.append("\tdata: ").append(remoteMessage.getData().toString()).append("\n");
        sb.append("\tcollapseKey: ").append(remoteMessage.getCollapseKey()).append("\n");
        sb.append("\tmessageId: ").append(remoteMessage.getMessageId()).append("\n");
        sb.append("\tmessageType: ").append(remoteMessage.getMessageType()).append("\n");
        sb.append("\tsentTime: ").append(remoteMessage.getSentTime()).append("\n");
        sb.append("\tttl: ").append(remoteMessage.getTtl()).append("\n");
        sb.append("\tfrom: ").append(remoteMessage.getFrom()).append("\n");
        sb.append("\tsenderId: ").append(remoteMessage.getSenderId()).append("\n");
        sb.append("\toriginalPriority: ").append(remoteMessage.getOriginalPriority()).append("\n");
        sb.append("\tpriority: ").append(remoteMessage.getPriority()).append("\n");
        sb.append("}\n");

        return sb.toString();
    }
}
