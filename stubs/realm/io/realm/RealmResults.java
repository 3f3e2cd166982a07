package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * Stand-in of Realm's query results (see Realm.java): the stored objects that matched.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<E> items;

    RealmResults(Realm realm, Class<E> clazz, List<E> items) {
        this.realm = realm;
        this.clazz = clazz;
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public E first() {
        return items.get(0);
    }

    public boolean deleteAllFromRealm() {
        synchronized (realm.store) {
            // Removes these very objects, not equal ones.
            realm.objects(clazz).removeIf(object -> items.stream().anyMatch(item -> item == object));
        }
        boolean deleted = !items.isEmpty();
        items.clear();
        return deleted;
    }
}
