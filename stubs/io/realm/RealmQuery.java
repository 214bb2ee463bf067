// Stand-in for io.realm.RealmQuery (Realm Java): conditions on model fields (read by reflection),
// sorting, findAll and findFirst over the in-memory store.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean matches(Object fieldValue);
    }

    private final Realm mRealm;
    private final Class<E> mClass;
    private final List<String> mFields = new ArrayList<>();
    private final List<Condition> mConditions = new ArrayList<>();
    private final List<String> mSortFields = new ArrayList<>();
    private final List<Sort> mSortOrders = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        mRealm = realm;
        mClass = clazz;
    }

    private RealmQuery<E> add(String field, Condition condition) {
        mFields.add(field);
        mConditions.add(condition);
        return this;
    }

    /**
     * Realm rejects an unknown field name as soon as the condition is added. Here the name is
     * looked up only when findAll reads a stored object, so a wrong name passes silently on an
     * empty table.
     */
    public RealmQuery<E> equalTo(String field, final Object value) {
        return add(field, v -> valuesEqual(v, value));
    }

    public RealmQuery<E> isNotNull(String field) {
        return add(field, v -> v != null);
    }

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String field, Sort order) {
        mSortFields.add(field);
        mSortOrders.add(order);
        return this;
    }

    /**
     * There is no check that the Realm is still open, unlike Realm, which throws
     * IllegalStateException when a query runs on a closed instance.
     */
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E object : Realm.snapshot(mClass)) {
            boolean matches = true;
            for (int i = 0; i < mConditions.size() && matches; i++) {
                matches = mConditions.get(i).matches(getFieldValue(object, mFields.get(i)));
            }
            if (matches) found.add(object);
        }
        if (!mSortFields.isEmpty()) {
            Collections.sort(found, new Comparator<E>() {
                @Override
                public int compare(E a, E b) {
                    for (int i = 0; i < mSortFields.size(); i++) {
                        int c = compareValues(getFieldValue(a, mSortFields.get(i)), getFieldValue(b, mSortFields.get(i)));
                        if (c != 0) return mSortOrders.get(i) == Sort.ASCENDING ? c : -c;
                    }
                    return 0;
                }
            });
        }
        return new RealmResults<>(mRealm, found);
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    private static boolean valuesEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Nulls sort first, as in Realm.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    private static Field findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    static Object getFieldValue(Object object, String name) {
        try {
            return findField(object.getClass(), name).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setFieldValue(Object object, String name, Object value) {
        try {
            findField(object.getClass(), name).set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
