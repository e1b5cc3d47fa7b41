package com.webimapp.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Webim chat session, local to the app (no chat server): it keeps what it was built
 * with, runs its stream's actions while resumed (queued while paused) and calls listeners on the
 * main thread until it is destroyed. As the chat service keeps a visitor's history, the messages of
 * each visitor (the visitor fields the session was built with) are kept for the life of the process:
 * a new session's stream starts with them and adds to them.
 */
public class WebimSession {

    // visitor fields -> that visitor's messages, oldest first
    private static Map<String, List<Message>> histories = new HashMap<>();

    private final Context context;
    private final FatalErrorHandler errorHandler;
    private final String accountName;
    private final String location;
    private final Webim.PushSystem pushSystem;
    private final String pushToken;
    private final String visitorFieldsJson;
    private final String title;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pendingActions = new ArrayList<>();
    private final MessageStream stream;
    private boolean resumed;
    private boolean destroyed;

    WebimSession(Context context, FatalErrorHandler errorHandler, String accountName, String location,
                 Webim.PushSystem pushSystem, String pushToken, String visitorFieldsJson, String title) {
        this.context = context;
        this.errorHandler = errorHandler;
        this.accountName = accountName;
        this.location = location;
        this.pushSystem = pushSystem;
        this.pushToken = pushToken;
        this.visitorFieldsJson = visitorFieldsJson;
        this.title = title;
        stream = new MessageStream(this, histories.computeIfAbsent(visitorFieldsJson, k -> new ArrayList<>()));
    }

    /**
     * Starts or continues the session; actions asked for while paused run now, in order.
     */
    public void resume() {
        if (destroyed) {
            return;
        }
        resumed = true;
        List<Runnable> actions = new ArrayList<>(pendingActions);
        pendingActions.clear();
        for (Runnable action : actions) {
            action.run();
        }
    }

    public void pause() {
        resumed = false;
    }

    /**
     * Ends the session: pending actions and callbacks not yet delivered are dropped.
     */
    public void destroy() {
        destroyed = true;
        resumed = false;
        pendingActions.clear();
    }

    public MessageStream getStream() {
        return stream;
    }

    void run(Runnable action) {
        if (destroyed) {
            return;
        }
        if (resumed) {
            action.run();
        } else {
            pendingActions.add(action);
        }
    }

    void deliver(final Runnable callback) {
        handler.post(() -> {
            if (!destroyed) {
                callback.run();
            }
        });
    }
}
