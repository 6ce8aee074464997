// Stand-in for Realm: objects kept in memory per class by their @PrimaryKey, copied in and out by reflection.
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.realm.annotations.PrimaryKey;

public final class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Realm DEFAULT = new Realm();

    private final Map<Class<?>, Map<Object, RealmObject>> mTables = new HashMap<>();

    /** The objects live in memory only, so there is nothing to open. */
    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return DEFAULT;
    }

    /** The objects stay in memory for the next instance, so there is nothing to release. */
    public void close() {
    }

    public void executeTransaction(Transaction transaction) {
        // Unlike Realm, this only serialises callers. An exception thrown inside the transaction
        // rolls nothing back, and copyToRealmOrUpdate also works outside a transaction.
        synchronized (mTables) {
            transaction.execute(this);
        }
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        E stored = copy(object);
        Object key = null;
        for (Field field : fields(object.getClass())) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                key = get(field, stored);
            }
        }
        if (key == null) {
            throw new IllegalArgumentException(object.getClass() + " has no @PrimaryKey value");
        }
        synchronized (mTables) {
            Map<Object, RealmObject> table = mTables.get(object.getClass());
            if (table == null) {
                table = new LinkedHashMap<>();
                mTables.put(object.getClass(), table);
            }
            table.put(key, stored);
        }
        // Returns a detached copy, so later changes to it are not stored, whereas Realm returns a
        // managed object. Fields are copied shallowly, so referenced objects stay shared, where
        // Realm copies them in too.
        return copy(stored);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** First stored object of the class whose field equals the value, as a copy; null if none. */
    <E extends RealmObject> E findFirst(Class<E> clazz, String fieldName, Object value) {
        Field field = null;
        for (Field f : fields(clazz)) {
            if (f.getName().equals(fieldName)) {
                field = f;
            }
        }
        if (field == null) {
            throw new IllegalArgumentException(clazz + " has no field " + fieldName);
        }
        synchronized (mTables) {
            Map<Object, RealmObject> table = mTables.get(clazz);
            if (table != null) {
                for (RealmObject object : table.values()) {
                    Object fieldValue = get(field, object);
                    if (fieldValue == null ? value == null : fieldValue.equals(value)) {
                        return clazz.cast(copy(object));
                    }
                }
            }
        }
        return null;
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        try {
            E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
            for (Field field : fields(object.getClass())) {
                field.set(copy, field.get(object));
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot copy " + object.getClass(), e);
        }
    }
}
