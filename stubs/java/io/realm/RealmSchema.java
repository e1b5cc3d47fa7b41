// Stands in for io.realm.RealmSchema: the description of a store's classes, as migrations change it.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmSchema {

    private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

    /** Null for a class the schema does not hold. */
    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    public RealmObjectSchema create(String className) {
        if (classes.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema schema = new RealmObjectSchema(className);
        classes.put(className, schema);
        return schema;
    }

    /** A class that another class links to cannot be removed. */
    public void remove(String className) {
        if (!classes.containsKey(className)) {
            throw new IllegalArgumentException("Cannot remove non-existing class: " + className);
        }
        for (RealmObjectSchema schema : classes.values()) {
            if (schema != classes.get(className) && schema.linksTo(className)) {
                throw new IllegalStateException("Class " + className + " is the target of a link in " + schema.getClassName());
            }
        }
        classes.remove(className);
    }
}
