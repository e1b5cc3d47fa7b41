package com.google.firebase.database;

/**
 * Stand-in for a Firebase Realtime Database query: the value at one path of the in-memory tree.
 */
public class Query {

    final FirebaseDatabase database;
    final String[] path;

    Query(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Reads the value now and hands it to the listener once, on the main thread.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(database.read(path));
        // onCancelled is never called here, while the Firebase SDK calls it when the read is
        // denied.
        database.mainHandler.post(() -> listener.onDataChange(snapshot));
    }
}
