/*
 * Stand-in for Firebase's RemoteMessage (see FirebaseMessagingService here), read from a
 * message-event intent's extras: "from" is the sender, "gcm.notification.body" the notification's
 * body, and every other extra (not "gcm." ones) the data payload.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    static final String FROM = "from";
    static final String NOTIFICATION_BODY = "gcm.notification.body";

    private final Bundle extras;

    RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    /** The sender. */
    public String getFrom() {
        return extras.getString(FROM);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (!key.equals(FROM) && !key.startsWith("gcm.") && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** The notification, null when the message has no notification body. */
    public Notification getNotification() {
        String body = extras.getString(NOTIFICATION_BODY);
        return body == null ? null : new Notification(body);
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        /** The body. */
        public String getBody() {
            return body;
        }
    }
}
