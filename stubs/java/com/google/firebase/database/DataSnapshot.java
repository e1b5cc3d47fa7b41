package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * Stand-in for a Firebase Realtime Database snapshot: a copy of the value read at one path.
 */
public class DataSnapshot {

    private static final Gson GSON = new Gson();

    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value;
    }

    /**
     * The stored value mapped onto the class's fields; null when nothing is stored there.
     */
    public <T> T getValue(Class<T> valueType) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        // Gson maps fields only, while the Firebase SDK's mapper also uses getters and setters.
        return GSON.fromJson(value, valueType);
    }
}
