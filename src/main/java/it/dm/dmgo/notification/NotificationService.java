/*
 * Receives Firebase Cloud Messaging messages and only logs them: the sender, the data map when it
 * has entries, and the notification body when present. Nothing is shown to the user or stored.
 */
package it.dm.dmgo.notification;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotificationService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("NotificationService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("NotificationService", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // getNotification() returns null for data-only messages, so the check above guards
            // this call.
            Log.d("NotificationService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
