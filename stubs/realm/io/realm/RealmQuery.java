package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in of Realm's query (see Realm.java): equalTo compares the model's field of that name.
 */
public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        fields.add(Realm.field(clazz, fieldName));
        values.add(value);
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        synchronized (realm.store) {
            for (Object object : realm.objects(clazz)) {
                if (matches(object)) {
                    found.add(clazz.cast(object));
                }
            }
        }
        return new RealmResults<>(realm, clazz, found);
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.first();
    }

    private boolean matches(Object object) {
        for (int i = 0; i < fields.size(); i++) {
            if (!Objects.equals(Realm.get(fields.get(i), object), values.get(i))) {
                return false;
            }
        }
        return true;
    }
}
