// Stands in for io.realm.RealmObjectSchema: the fields and primary key of one class in a schema description.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each field is kept as a type name: a plain type ("int", "String"), a link ("link:CardRealm") or
 * a list ("list:FormRealm", "list:String").
 */
public class RealmObjectSchema {

    private final String className;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private String primaryKey;

    RealmObjectSchema(String className) {
        this.className = className;
    }

    String getClassName() {
        return className;
    }

    boolean linksTo(String otherClass) {
        return fields.containsValue("link:" + otherClass) || fields.containsValue("list:" + otherClass);
    }

    private RealmObjectSchema put(String name, String type) {
        if (fields.containsKey(name)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + name);
        }
        fields.put(name, type);
        return this;
    }

    private void checkField(String name) {
        if (!fields.containsKey(name)) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + name);
        }
    }

    public RealmObjectSchema addField(String name, Class<?> type, FieldAttribute... attributes) {
        // Any class is accepted and kept by its simple name. Realm throws IllegalArgumentException
        // for a type it cannot store.
        put(name, type.getSimpleName());
        for (FieldAttribute attribute : attributes) {
            if (attribute == FieldAttribute.PRIMARY_KEY) {
                addPrimaryKey(name);
            }
        }
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String name, RealmObjectSchema target) {
        return put(name, "link:" + target.className);
    }

    public RealmObjectSchema addRealmListField(String name, RealmObjectSchema target) {
        return put(name, "list:" + target.className);
    }

    public RealmObjectSchema addRealmListField(String name, Class<?> type) {
        return put(name, "list:" + type.getSimpleName());
    }

    public RealmObjectSchema removeField(String name) {
        checkField(name);
        fields.remove(name);
        if (name.equals(primaryKey)) {
            primaryKey = null;
        }
        return this;
    }

    /** Keeps the field's place and type under the new name. */
    public RealmObjectSchema renameField(String currentName, String newName) {
        checkField(currentName);
        if (fields.containsKey(newName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + newName);
        }
        Map<String, String> renamed = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            renamed.put(field.getKey().equals(currentName) ? newName : field.getKey(), field.getValue());
        }
        fields.clear();
        fields.putAll(renamed);
        if (currentName.equals(primaryKey)) {
            primaryKey = newName;
        }
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String name) {
        checkField(name);
        if (primaryKey != null) {
            throw new IllegalStateException("A primary key is already defined in '" + className + "'");
        }
        primaryKey = name;
        return this;
    }

    public RealmObjectSchema removePrimaryKey() {
        if (primaryKey == null) {
            throw new IllegalStateException(className + " doesn't have a primary key.");
        }
        primaryKey = null;
        return this;
    }
}
