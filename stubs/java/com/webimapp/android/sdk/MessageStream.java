package com.webimapp.android.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Webim message stream of a local session: it keeps the visitor's messages, those
 * of earlier sessions and those sent, in order, and reports chat state changes and new messages to
 * its listeners.
 */
public class MessageStream {

    private final WebimSession session;
    private final List<Message> messages;
    private VisitSessionState state = VisitSessionState.NO_CHAT;
    private VisitSessionStateListener visitSessionStateListener;
    private MessageListener messageListener;

    MessageStream(WebimSession session, List<Message> messages) {
        this.session = session;
        this.messages = messages;
    }

    public void setVisitSessionStateListener(VisitSessionStateListener listener) {
        visitSessionStateListener = listener;
    }

    /**
     * The listener gets each message added from now on.
     */
    public void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    /**
     * The messages of the chat so far, oldest first.
     */
    public List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    public void startChat() {
        session.run(this::openChat);
    }

    /**
     * Sends a visitor message, starting the chat first when none is open.
     */
    public void sendMessage(final String text) {
        session.run(() -> {
            openChat();
            final Message message = new Message(text);
            messages.add(message);
            session.deliver(() -> {
                if (messageListener != null) {
                    messageListener.messageAdded(message);
                }
            });
        });
    }

    private void openChat() {
        if (state == VisitSessionState.CHAT) {
            return;
        }
        final VisitSessionState previous = state;
        state = VisitSessionState.CHAT;
        session.deliver(() -> {
            if (visitSessionStateListener != null) {
                visitSessionStateListener.onStateChange(previous, VisitSessionState.CHAT);
            }
        });
    }

    public enum VisitSessionState {
        NO_CHAT,
        CHAT
    }

    public interface VisitSessionStateListener {
        void onStateChange(VisitSessionState previousState, VisitSessionState newState);
    }

    public interface MessageListener {
        void messageAdded(Message message);
    }
}
