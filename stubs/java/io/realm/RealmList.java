// Stands in for io.realm.RealmList: the list type of the models' to-many fields.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmList<E> extends AbstractList<E> {

    private final List<E> items = new ArrayList<>();

    public RealmList() {
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int index, E element) {
        changed();
        return items.set(index, element);
    }

    @Override
    public void add(int index, E element) {
        changed();
        items.add(index, element);
    }

    @Override
    public E remove(int index) {
        changed();
        return items.remove(index);
    }

    @Override
    public void clear() {
        changed();
        items.clear();
    }

    /** A query over the list's items as they are when the results are read. */
    public RealmQuery<E> where() {
        // On a list that is not managed, Realm throws UnsupportedOperationException; this stub
        // queries the items anyway.
        return new RealmQuery<>(() -> items);
    }

    void setAll(List<E> newItems) {
        changed();
        items.clear();
        items.addAll(newItems);
    }

    private void changed() {
        modCount++;
        RealmStore.changes++;
    }
}
