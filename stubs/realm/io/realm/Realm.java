package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in of the Realm database, written for this project: Realm's native library cannot load
 * in Robolectric's JVM and its model proxies come from a Gradle transformer. It holds the members
 * the app calls and nothing else: one plain in-memory store per configuration (per files folder
 * and file name), which keeps copies of the objects given to it as Realm does, matches equalTo on
 * the model's field of that name, refuses a second object with the same @PrimaryKey, and runs a
 * transaction at once, rolled back when it throws, reporting its outcome on the caller's looper
 * after the call returns.
 */
public class Realm {
    static String folder = ".";
    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, Map<Class<?>, List<Object>>> stores = new HashMap<>();

    final Map<Class<?>, List<Object>> store;
    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        synchronized (stores) {
            Map<Class<?>, List<Object>> existing = stores.get(configuration.path);
            if (existing == null) {
                existing = new HashMap<>();
                stores.put(configuration.path, existing);
            }
            store = existing;
        }
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    public static void init(Context context) {
        folder = context.getFilesDir().getAbsolutePath();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init and setDefaultConfiguration first");
        }
        return new Realm(defaultConfiguration);
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        synchronized (store) {
            if (find(object) != null) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKey(object));
            }
            E copy = copy(object);
            objects(object.getClass()).add(copy);
            return copy;
        }
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (store) {
            List<Object> objects = objects(object.getClass());
            E copy = copy(object);
            int index = objects.indexOf(find(object));
            if (index >= 0) {
                objects.set(index, copy);
            } else {
                objects.add(copy);
            }
            return copy;
        }
    }

    public void insert(RealmObject object) {
        copyToRealm(object);
    }

    public void insert(Collection<? extends RealmObject> objects) {
        for (RealmObject object : objects) {
            copyToRealm(object);
        }
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, final Transaction.OnSuccess onSuccess,
                                                  final Transaction.OnError onError) {
        final RealmAsyncTask task = new RealmAsyncTask();
        Throwable failure = null;
        synchronized (store) {
            Map<Class<?>, List<Object>> before = new HashMap<>();
            for (Map.Entry<Class<?>, List<Object>> entry : store.entrySet()) {
                before.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            try {
                transaction.execute(this);
            } catch (Throwable error) {
                failure = error;
                store.clear();
                store.putAll(before);
            }
        }
        final Throwable outcome = failure;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                if (task.isCancelled()) {
                    return;
                }
                if (outcome == null && onSuccess != null) {
                    onSuccess.onSuccess();
                } else if (outcome != null && onError != null) {
                    onError.onError(outcome);
                }
            }
        });
        return task;
    }

    List<Object> objects(Class<?> clazz) {
        List<Object> objects = store.get(clazz);
        if (objects == null) {
            objects = new ArrayList<>();
            store.put(clazz, objects);
        }
        return objects;
    }

    /** The stored object with the same primary key, or null (always null without a primary key). */
    private Object find(Object object) {
        Field key = primaryKeyField(object.getClass());
        if (key == null) {
            return null;
        }
        for (Object stored : objects(object.getClass())) {
            if (Objects.equals(get(key, stored), get(key, object))) {
                return stored;
            }
        }
        return null;
    }

    private static Object primaryKey(Object object) {
        return get(primaryKeyField(object.getClass()), object);
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        try {
            E copy = (E) object.getClass().getConstructor().newInstance();
            for (Field field : object.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    Object value = field.get(object);
                    field.set(copy, value instanceof byte[] ? ((byte[]) value).clone() : value);
                }
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot copy " + object.getClass().getName(), e);
        }
    }

    static Field field(Class<?> clazz, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Field not found: " + name, e);
        }
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
