package com.webimapp.android.sdk;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Webim chat SDK entry point: builds local sessions (no chat server) and reads
 * chat pushes.
 */
public final class Webim {

    // A key at the start of the text or after ", ", as Map.toString() writes them.
    private static final Pattern PUSH_KEY = Pattern.compile("(?:^|, )([A-Za-z_][\\w.]*)=");
    private static final Gson GSON = new Gson();

    private Webim() {
    }

    public static SessionBuilder newSessionBuilder() {
        return new SessionBuilder();
    }

    /**
     * Reads a push payload written as "{key=value, ...}" (a data map's toString()) with the keys
     * type (a NotificationType name), event, params (a JSON array of strings) and message. Null
     * when the type or event is missing or unknown or the params cannot be read.
     */
    public static WebimPushNotification parseFcmPushNotification(String message) {
        String body = message.trim();
        if (body.startsWith("{") && body.endsWith("}")) {
            body = body.substring(1, body.length() - 1);
        }
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = PUSH_KEY.matcher(body);
        String key = null;
        int valueStart = 0;
        while (matcher.find()) {
            if (key != null) {
                fields.put(key, body.substring(valueStart, matcher.start()));
            }
            key = matcher.group(1);
            valueStart = matcher.end();
        }
        if (key != null) {
            fields.put(key, body.substring(valueStart));
        }

        String event = fields.get("event");
        WebimPushNotification.NotificationType type;
        try {
            type = WebimPushNotification.NotificationType.valueOf(String.valueOf(fields.get("type")));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (event == null) {
            return null;
        }
        List<String> params = new ArrayList<>();
        String rawParams = fields.get("params");
        if (rawParams != null && rawParams.trim().startsWith("[")) {
            try {
                String[] parsed = GSON.fromJson(rawParams, String[].class);
                params.addAll(Arrays.asList(parsed));
            } catch (JsonParseException e) {
                return null;
            }
        } else if (rawParams != null && !rawParams.isEmpty()) {
            params.add(rawParams);
        }
        return new WebimPushNotification(type, event, params);
    }

    public enum PushSystem {
        FCM
    }

    public static class SessionBuilder {

        private Context context;
        private FatalErrorHandler errorHandler;
        private String accountName;
        private String location;
        private PushSystem pushSystem;
        private String pushToken;
        private String visitorFieldsJson;
        private String title;

        SessionBuilder() {
        }

        public SessionBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public SessionBuilder setErrorHandler(FatalErrorHandler errorHandler) {
            this.errorHandler = errorHandler;
            return this;
        }

        public SessionBuilder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public SessionBuilder setLocation(String location) {
            this.location = location;
            return this;
        }

        public SessionBuilder setPushSystem(PushSystem pushSystem) {
            this.pushSystem = pushSystem;
            return this;
        }

        public SessionBuilder setPushToken(String pushToken) {
            this.pushToken = pushToken;
            return this;
        }

        public SessionBuilder setVisitorFieldsJson(String visitorFieldsJson) {
            this.visitorFieldsJson = visitorFieldsJson;
            return this;
        }

        public SessionBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public WebimSession build() {
            // Null settings are passed on unchecked. Webim's builder throws
            // IllegalArgumentException when the context or account name is missing.
            return new WebimSession(context, errorHandler, accountName, location, pushSystem, pushToken,
                    visitorFieldsJson, title);
        }
    }
}
