// Stands in for io.realm.FieldAttribute: attributes of a field added in a migration.
package io.realm;

public enum FieldAttribute {
    /**
     * Realm also offers INDEXED and REQUIRED here.
     */
    PRIMARY_KEY
}
