// Stands in for io.realm.RealmConfiguration: the name, schema version, migration and in-memory flag of a store.
package io.realm;

public class RealmConfiguration {

    private final String name;
    private final long schemaVersion;
    private final RealmMigration migration;
    private final boolean inMemory;

    private RealmConfiguration(Builder builder) {
        name = builder.name;
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
        inMemory = builder.inMemory;
    }

    String getName() {
        return name;
    }

    long getSchemaVersion() {
        return schemaVersion;
    }

    RealmMigration getMigration() {
        return migration;
    }

    boolean isInMemory() {
        return inMemory;
    }

    public static class Builder {

        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;
        private boolean inMemory;

        public Builder name(String name) {
            // Realm throws IllegalArgumentException for a null or empty name; this stub keeps it.
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            // Realm throws IllegalArgumentException for a negative version; this stub accepts any
            // value.
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            // Realm rejects a null migration with IllegalArgumentException; this stub keeps null.
            this.migration = migration;
            return this;
        }

        public Builder inMemory() {
            this.inMemory = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
