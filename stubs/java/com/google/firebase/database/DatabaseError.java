package com.google.firebase.database;

/**
 * Stand-in for a Firebase Realtime Database error, handed to ValueEventListener.onCancelled.
 */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
