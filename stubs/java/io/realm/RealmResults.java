// Stands in for io.realm.RealmResults: the live result list of a query.
package io.realm;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Reading the results after a write runs the query again, so they follow the store as Realm's
 * auto-updating results do. An iterator walks the results as they were when it started.
 */
public class RealmResults<E> extends java.util.AbstractList<E> {

    private final RealmQuery<E> query;
    private List<E> rows;
    private int seenChanges;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    private List<E> rows() {
        if (rows == null || seenChanges != RealmStore.changes) {
            seenChanges = RealmStore.changes;
            rows = query.evaluate();
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        // rows is replaced, never changed, after a write: an iterator keeps walking the list it started on
        return Collections.unmodifiableList(rows()).iterator();
    }

    public E first() {
        if (rows().isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows().get(0);
    }

    public boolean isValid() {
        // Always true in this stub, unlike Realm, whose results become invalid once their Realm
        // instance is closed.
        return true;
    }

    /** A query over these results, as they are whenever the new results are read. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(this::rows);
    }

    public RealmResults<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String field, Sort order) {
        return sort(new String[]{field}, new Sort[]{order});
    }

    public RealmResults<E> sort(String[] fields, Sort[] orders) {
        return new RealmResults<>(new RealmQuery<>(this::rows).sort(fields, orders));
    }

    public boolean deleteAllFromRealm() {
        List<E> found = rows();
        for (E object : found) {
            ((RealmObject) object).deleteFromRealm();
        }
        return !found.isEmpty();
    }

    public boolean deleteFirstFromRealm() {
        if (rows().isEmpty()) {
            return false;
        }
        ((RealmObject) rows().get(0)).deleteFromRealm();
        return true;
    }
}
