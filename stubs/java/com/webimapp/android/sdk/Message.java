package com.webimapp.android.sdk;

/**
 * Stand-in for a Webim chat message: its text and the time it was sent (ms).
 */
public class Message {

    private final String text;
    private final long time;

    Message(String text, long time) {
        this.text = text;
        this.time = time;
    }

    public String getText() {
        return text;
    }

    public long getTime() {
        return time;
    }
}
