package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Firebase Cloud Messaging message, read from the extras of a push intent: string
 * extras are the data payload, except those under "gcm.notification." (the notification payload,
 * e.g. "gcm.notification.body") and other "gcm."/"google." keys.
 */
public class RemoteMessage {

    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        String body = null;
        boolean hasNotification = false;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                hasNotification = true;
                if (key.equals(NOTIFICATION_PREFIX + "body") && value != null) {
                    body = value.toString();
                }
            } else if (!key.startsWith("gcm.") && !key.startsWith("google.") && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        notification = hasNotification ? new Notification(body) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * Null when the message has no notification payload.
     */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
