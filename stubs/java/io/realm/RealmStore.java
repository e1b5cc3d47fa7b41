// Stands in for Realm's storage: one in-memory store per configuration name, holding the model objects per class.
package io.realm;

import com.google.gson.internal.bind.util.ISO8601Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import io.realm.annotations.PrimaryKey;

/**
 * The stored objects are the managed ones: their setters write straight into the store. A
 * transaction keeps a copy of every stored object's fields from beginTransaction, so
 * cancelTransaction can put them back.
 */
final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> FIELDS_BY_NAME = new HashMap<>();
    // empty for a class without a primary key, so that a miss is cached too
    private static final Map<Class<?>, Optional<Field>> PRIMARY_KEYS = new HashMap<>();

    /** Counts writes, so live results know when to query again. */
    static int changes;

    final RealmSchema schema = new RealmSchema();
    long version;
    private final String name;
    private final boolean inMemory;
    private int openCount;
    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    // state at beginTransaction; null outside a transaction
    private Map<Class<?>, List<RealmObject>> savedTables;
    private Map<RealmObject, Object[]> savedObjects;

    private RealmStore(RealmConfiguration configuration) {
        name = configuration.getName();
        inMemory = configuration.isInMemory();
        version = configuration.getSchemaVersion();
    }

    /** A new store starts at the configured version; an older one is migrated first. */
    static synchronized RealmStore open(RealmConfiguration configuration) {
        RealmStore store = STORES.computeIfAbsent(configuration.getName(), name -> new RealmStore(configuration));
        // Only a rise in version does anything here: a configured version below the stored one
        // opens the store unchanged in this stub, whereas Realm refuses it with an
        // IllegalArgumentException.
        if (store.version < configuration.getSchemaVersion()) {
            if (configuration.getMigration() == null) {
                throw new IllegalStateException("Migration is required for " + configuration.getName());
            }
            configuration.getMigration().migrate(new DynamicRealm(store), store.version, configuration.getSchemaVersion());
            store.version = configuration.getSchemaVersion();
        }
        store.openCount++;
        return store;
    }

    /** An in-memory store is dropped when its last instance closes. */
    void close() {
        synchronized (RealmStore.class) {
            if (--openCount == 0 && inMemory) {
                STORES.remove(name);
            }
        }
    }

    List<RealmObject> table(Class<?> type) {
        return tables.computeIfAbsent(type, t -> new ArrayList<>());
    }

    // transactions

    boolean isInTransaction() {
        return savedObjects != null;
    }

    void begin() {
        if (isInTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        savedTables = new HashMap<>();
        savedObjects = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
            savedTables.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            for (RealmObject object : entry.getValue()) {
                savedObjects.put(object, saveFields(object));
            }
        }
        changes++;
    }

    void commit() {
        checkWrite();
        savedTables = null;
        savedObjects = null;
        changes++;
    }

    void cancel() {
        // checks the transaction, then empties every table before the saved state goes back
        deleteAll();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : savedTables.entrySet()) {
            table(entry.getKey()).addAll(entry.getValue());
        }
        for (Map.Entry<RealmObject, Object[]> entry : savedObjects.entrySet()) {
            restoreFields(entry.getKey(), entry.getValue());
            entry.getKey().realmRemoved = false;
        }
        savedTables = null;
        savedObjects = null;
        changes++;
    }

    private void checkWrite() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    private static Object[] saveFields(RealmObject object) {
        List<Field> fields = fields(object.getClass());
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            Object value = get(fields.get(i), object);
            // a list is saved with its items, as a two-element array
            values[i] = value instanceof RealmList ? new Object[]{value, new ArrayList<>((RealmList<?>) value)} : value;
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static void restoreFields(RealmObject object, Object[] values) {
        List<Field> fields = fields(object.getClass());
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value instanceof Object[]) {
                RealmList<Object> list = (RealmList<Object>) ((Object[]) value)[0];
                list.setAll((List<Object>) ((Object[]) value)[1]);
                value = list;
            }
            set(fields.get(i), object, value);
        }
    }

    // writes

    private void add(RealmObject object) {
        checkWrite();
        object.realmStore = this;
        object.realmRemoved = false;
        table(object.getClass()).add(object);
        changes++;
    }

    void delete(RealmObject object) {
        checkWrite();
        table(object.getClass()).remove(object);
        object.realmRemoved = true;
        changes++;
    }

    void deleteAll() {
        checkWrite();
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject object : table) {
                object.realmRemoved = true;
            }
            table.clear();
        }
        changes++;
    }

    RealmObject find(Class<?> type, Field key, Object value) {
        for (RealmObject object : table(type)) {
            if (RealmQuery.same(get(key, object), value, Case.SENSITIVE)) {
                return object;
            }
        }
        return null;
    }

    <E extends RealmObject> E create(Class<E> type, Object primaryKeyValue) {
        Field key = primaryKey(type);
        if (key != null && find(type, key, primaryKeyValue) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
        }
        return insertNew(type, primaryKeyValue);
    }

    /** Stores a new object with the given primary key value; the caller has checked it is not taken. */
    private <E extends RealmObject> E insertNew(Class<E> type, Object primaryKeyValue) {
        Field key = primaryKey(type);
        E object = newManaged(type);
        if (key != null) {
            set(key, object, primaryKeyValue);
        }
        add(object);
        return object;
    }

    /**
     * Copies an object graph into the store. Objects already stored here are kept as they are;
     * with update, an object whose primary key is stored already overwrites that object's fields.
     */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> E copy(E object, boolean update, Map<RealmObject, RealmObject> done) {
        if (object.realmStore == this && !object.realmRemoved) {
            changes++;
            return object;
        }
        if (done.containsKey(object)) {
            return (E) done.get(object);
        }
        checkWrite();
        Class<? extends RealmObject> type = object.getClass();
        Field key = primaryKey(type);
        RealmObject target = null;
        if (key != null) {
            target = find(type, key, get(key, object));
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + get(key, object));
            }
        }
        if (target == null) {
            target = insertNew(type, key == null ? null : get(key, object));
        }
        done.put(object, target);
        for (Field field : fields(type)) {
            Object value = get(field, object);
            if (value instanceof RealmObject) {
                value = copy((RealmObject) value, update, done);
            } else if (RealmList.class.isAssignableFrom(field.getType())) {
                List<Object> items = new ArrayList<>();
                if (value != null) {
                    for (Object item : (RealmList<?>) value) {
                        items.add(item instanceof RealmObject ? copy((RealmObject) item, update, done) : item);
                    }
                }
                replaceList(field, target, items);
                continue;
            }
            set(field, target, value);
        }
        changes++;
        return (E) target;
    }

    /** A copy that belongs to no store, with its linked objects and lists copied too. */
    @SuppressWarnings("unchecked")
    static <E> E detach(E object, Map<Object, Object> done) {
        if (done.containsKey(object)) {
            return (E) done.get(object);
        }
        E copy = newInstance((Class<E>) object.getClass());
        done.put(object, copy);
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (value instanceof RealmObject) {
                value = detach(value, done);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object item : (RealmList<?>) value) {
                    list.add(item instanceof RealmObject ? detach(item, done) : item);
                }
                value = list;
            }
            set(field, copy, value);
        }
        return copy;
    }

    /**
     * Maps JSON keys onto the fields of the same name. With a primary key, the stored object with
     * that key is updated and keeps the fields the JSON leaves out; otherwise a new one is made.
     */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> E fromJson(Class<E> type, JSONObject json) throws JSONException {
        checkWrite();
        Field key = primaryKey(type);
        E target;
        if (key != null) {
            if (!json.has(key.getName()) || json.isNull(key.getName())) {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field '" + key.getName() + "'.");
            }
            Object keyValue = convert(key.getType(), json.get(key.getName()));
            target = (E) find(type, key, keyValue);
            if (target == null) {
                target = insertNew(type, keyValue);
            }
        } else {
            target = insertNew(type, null);
        }
        for (Field field : fields(type)) {
            String name = field.getName();
            if (field == key || !json.has(name)) {
                continue;
            }
            Class<?> fieldType = field.getType();
            if (RealmList.class.isAssignableFrom(fieldType)) {
                List<Object> items = new ArrayList<>();
                if (!json.isNull(name)) {
                    JSONArray array = json.getJSONArray(name);
                    Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    for (int i = 0; i < array.length(); i++) {
                        items.add(RealmObject.class.isAssignableFrom(itemType)
                                ? fromJson((Class<? extends RealmObject>) itemType, array.getJSONObject(i))
                                : convert(itemType, array.get(i)));
                    }
                }
                replaceList(field, target, items);
            } else if (json.isNull(name)) {
                if (fieldType.isPrimitive()) {
                    throw new IllegalArgumentException("Trying to set non-nullable field '" + name + "' to null.");
                }
                set(field, target, null);
            } else if (RealmObject.class.isAssignableFrom(fieldType)) {
                set(field, target, fromJson((Class<? extends RealmObject>) fieldType, json.getJSONObject(name)));
            } else {
                set(field, target, convert(fieldType, json.get(name)));
            }
        }
        changes++;
        return target;
    }

    /** Puts the items into the object's list field, which keeps its list (a new one when it has none). */
    @SuppressWarnings("unchecked")
    private static void replaceList(Field field, RealmObject target, List<Object> items) {
        RealmList<Object> list = (RealmList<Object>) get(field, target);
        if (list == null) {
            list = new RealmList<>();
            set(field, target, list);
        }
        list.setAll(items);
    }

    /** Converts a JSON value the way org.json's typed getters do; dates come as milliseconds or ISO 8601. */
    private static Object convert(Class<?> type, Object value) {
        if (type == String.class) {
            return String.valueOf(value);
        }
        if (type == Date.class) {
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            String text = String.valueOf(value);
            if (text.isEmpty()) {
                return null;
            }
            if (text.matches("-?\\d+")) {
                return new Date(Long.parseLong(text));
            }
            try {
                return ISO8601Utils.parse(text, new ParsePosition(0));
            } catch (Exception e) {
                throw new IllegalArgumentException("Failed to parse date " + text, e);
            }
        }
        if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            if ("true".equalsIgnoreCase(String.valueOf(value)) || "false".equalsIgnoreCase(String.valueOf(value))) {
                return Boolean.parseBoolean(String.valueOf(value));
            }
            throw new IllegalArgumentException("Not a boolean: " + value);
        }
        Number number = value instanceof Number ? (Number) value : Double.valueOf(String.valueOf(value));
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        }
        if (type == long.class || type == Long.class) {
            return number.longValue();
        }
        if (type == float.class || type == Float.class) {
            return number.floatValue();
        }
        if (type == double.class || type == Double.class) {
            return number.doubleValue();
        }
        // A short, byte or byte[] field also ends here with this exception in the stub, while
        // Realm's JSON import fills such fields, the byte[] one from a Base64 string.
        throw new IllegalArgumentException("Unsupported field type " + type);
    }

    // reflection over the model classes

    /** The stored fields: every non-static, non-transient field below RealmObject. */
    static synchronized List<Field> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, t -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = t; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Only static and transient fields are skipped, so a field marked @Ignore,
                    // which Realm leaves out of storage, is stored and copied here like any other.
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            return Collections.unmodifiableList(fields);
        });
    }

    static synchronized Field field(Class<?> type, String name) {
        Field field = FIELDS_BY_NAME.computeIfAbsent(type, t -> {
            Map<String, Field> byName = new HashMap<>();
            for (Field f : fields(t)) {
                // a name declared twice maps to the first fields() lists, the subclass's
                byName.putIfAbsent(f.getName(), f);
            }
            return byName;
        }).get(name);
        if (field == null) {
            throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + type.getSimpleName() + "'.");
        }
        return field;
    }

    /** The first field annotated @PrimaryKey; null when there is none. */
    static synchronized Field primaryKey(Class<?> type) {
        return PRIMARY_KEYS.computeIfAbsent(type, t -> {
            for (Field field : fields(t)) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    return Optional.of(field);
                }
            }
            return Optional.empty();
        }).orElse(null);
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <E> E newInstance(Class<E> type) {
        try {
            java.lang.reflect.Constructor<E> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("A model class needs a no-argument constructor: " + type, e);
        }
    }

    /** A stored object never has a null list, as with Realm's managed objects. */
    @SuppressWarnings("unchecked")
    private static <E> E newManaged(Class<E> type) {
        E object = newInstance(type);
        for (Field field : fields(type)) {
            if (RealmList.class.isAssignableFrom(field.getType()) && get(field, object) == null) {
                set(field, object, new RealmList<>());
            }
        }
        return object;
    }
}
