// Stands in for io.realm.RealmObject: the superclass of the model classes.
package io.realm;

/**
 * An object is managed once it is stored; a deleted one is no longer valid. Objects that were
 * never stored count as valid, as in Realm.
 */
public abstract class RealmObject {

    transient RealmStore realmStore;
    transient boolean realmRemoved;

    public final boolean isValid() {
        return !realmRemoved;
    }

    public final void deleteFromRealm() {
        if (realmStore == null || realmRemoved) {
            // For an object that was never stored, Realm throws IllegalArgumentException, not this
            // IllegalStateException.
            throw new IllegalStateException("Object is not managed by Realm, or it was deleted.");
        }
        realmStore.delete(this);
    }
}
