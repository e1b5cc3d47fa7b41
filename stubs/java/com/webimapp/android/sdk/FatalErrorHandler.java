package com.webimapp.android.sdk;

/**
 * Stand-in for the Webim handler of errors that end a session.
 */
public interface FatalErrorHandler {

    void onError(WebimError<FatalErrorType> error);

    enum FatalErrorType {
        ACCOUNT_BLOCKED,
        VISITOR_BANNED,
        UNKNOWN
    }
}
