package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a Firebase Realtime Database reference: a path in the in-memory tree.
 */
public class DatabaseReference extends Query {

    // Key characters in ascending ASCII order, so that push keys sort by creation time.
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new Gson();

    DatabaseReference(FirebaseDatabase database, String[] path) {
        super(database, path);
    }

    static String[] split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments.toArray(new String[0]);
    }

    public DatabaseReference child(String pathString) {
        // The path is not checked here, while the Firebase SDK rejects segments containing '.',
        // '#', '$', '[' or ']'.
        String[] sub = split(pathString);
        String[] childPath = Arrays.copyOf(path, path.length + sub.length);
        System.arraycopy(sub, 0, childPath, path.length, sub.length);
        return new DatabaseReference(database, childPath);
    }

    /**
     * A child under a new unique key: 8 characters of the time in milliseconds, then 12 random ones.
     */
    public DatabaseReference push() {
        char[] key = new char[20];
        long time = System.currentTimeMillis();
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        // Each call draws fresh random characters, so two keys made in the same millisecond may
        // sort out of creation order; the Firebase SDK instead increments the previous random
        // part.
        for (int i = 8; i < 20; i++) {
            key[i] = PUSH_CHARS.charAt(RANDOM.nextInt(64));
        }
        return child(new String(key));
    }

    /**
     * The last path segment; null for the root.
     */
    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    /**
     * Stores the object's fields (as Gson writes them) at this path; null removes the value.
     */
    public Task<Void> setValue(Object value) {
        database.write(path, value == null ? null : GSON.toJsonTree(value));
        return Tasks.forResult(null);
    }
}
