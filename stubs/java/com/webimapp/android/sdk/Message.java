package com.webimapp.android.sdk;

/**
 * Stand-in for a Webim chat message: its text.
 */
public class Message {

    private final String text;

    Message(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
