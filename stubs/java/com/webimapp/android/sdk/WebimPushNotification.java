package com.webimapp.android.sdk;

import java.util.List;

/**
 * Stand-in for a Webim chat push read by Webim.parseFcmPushNotification.
 */
public class WebimPushNotification {

    private final NotificationType type;
    private final String event;
    private final List<String> params;

    WebimPushNotification(NotificationType type, String event, List<String> params) {
        this.type = type;
        this.event = event;
        this.params = params;
    }

    public NotificationType getType() {
        return type;
    }

    /**
     * "add" for a new push, "del" when it is withdrawn.
     */
    public String getEvent() {
        return event;
    }

    /**
     * The values for the push text's placeholders, in order.
     */
    public List<String> getParams() {
        return params;
    }

    public enum NotificationType {
        CONTACT_INFORMATION_REQUEST,
        OPERATOR_ACCEPTED,
        OPERATOR_FILE,
        OPERATOR_MESSAGE
    }
}
