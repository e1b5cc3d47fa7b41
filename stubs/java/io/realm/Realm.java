// Stands in for io.realm.Realm: a handle on the in-memory store of one configuration.
package io.realm;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every instance opened with the same configuration name shares one store, and with it the open
 * transaction. Writes need an open transaction, as in Realm.
 */
public class Realm {

    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;

    private Realm(RealmStore store) {
        this.store = store;
    }

    /** Sets a default configuration once, if none is set yet. */
    public static synchronized void init(Context context) {
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(defaultConfiguration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(RealmStore.open(configuration));
    }

    public void close() {
        store.close();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(() -> (List<E>) store.table(type));
    }

    public void beginTransaction() {
        store.begin();
    }

    public void commitTransaction() {
        store.commit();
    }

    /** Undoes every change made since beginTransaction. */
    public void cancelTransaction() {
        store.cancel();
    }

    public boolean isInTransaction() {
        return store.isInTransaction();
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        return store.copy(object, false, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        return copyAll(objects, false);
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return store.copy(object, true, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        return copyAll(objects, true);
    }

    private <E extends RealmObject> List<E> copyAll(Iterable<E> objects, boolean update) {
        Map<RealmObject, RealmObject> done = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(store.copy(object, update, done));
        }
        return copies;
    }

    public void insert(Collection<? extends RealmObject> objects) {
        copyAll(objects, false);
    }

    public void insertOrUpdate(RealmObject object) {
        copyToRealmOrUpdate(object);
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        copyAll(objects, true);
    }

    /** Detached copies that later writes do not change. */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        Map<Object, Object> done = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(RealmStore.detach(object, done));
        }
        return copies;
    }

    public <E extends RealmObject> E createObject(Class<E> type, Object primaryKeyValue) {
        return store.create(type, primaryKeyValue);
    }

    public <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> type, JSONObject json) {
        try {
            return store.fromJson(type, json);
        } catch (JSONException e) {
            // Realm wraps the JSONException in its RealmException, not an
            // IllegalArgumentException, so handlers written for RealmException miss this one.
            throw new IllegalArgumentException("Could not map Json", e);
        }
    }

    public <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> type, String json) {
        try {
            return store.fromJson(type, new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not create Json object from string", e);
        }
    }

    public void deleteAll() {
        store.deleteAll();
    }
}
