package com.webimapp.android.sdk;

/**
 * Stand-in for a Webim error: its type and text.
 */
public interface WebimError<T extends Enum<T>> {

    T getErrorType();

    String getErrorString();
}
