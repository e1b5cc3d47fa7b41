package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the Firebase Realtime Database: one in-memory JSON tree for the process, no server.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    final JsonObject root = new JsonObject();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean persistenceEnabled;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * Kept only: the tree lives in memory for the life of the process either way.
     */
    public synchronized void setPersistenceEnabled(boolean isEnabled) {
        // Accepted at any time here, while the Firebase SDK throws a DatabaseException if
        // persistence is set after the database has been used.
        persistenceEnabled = isEnabled;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.split(path));
    }

    /**
     * The element at the given path, or null when there is none.
     */
    synchronized JsonElement read(String[] path) {
        JsonElement node = root;
        for (String segment : path) {
            if (node == null || !node.isJsonObject()) {
                return null;
            }
            node = node.getAsJsonObject().get(segment);
        }
        return node == null ? null : node.deepCopy();
    }

    /**
     * Stores the value at the path, creating parents; null removes it.
     */
    synchronized void write(String[] path, JsonElement value) {
        if (path.length == 0) {
            return;
        }
        JsonObject node = root;
        for (int i = 0; i < path.length - 1; i++) {
            JsonElement child = node.get(path[i]);
            if (child == null || !child.isJsonObject()) {
                if (value == null) {
                    return;
                }
                child = new JsonObject();
                node.add(path[i], child);
            }
            node = child.getAsJsonObject();
        }
        if (value == null || value.isJsonNull()) {
            // Parents left empty stay in the tree as empty objects, while the Firebase database
            // holds no empty nodes.
            node.remove(path[path.length - 1]);
        } else {
            node.add(path[path.length - 1], value);
        }
    }
}
