// Stand-in for io.realm.Realm (Realm Java), which needs its Gradle bytecode transformer and native
// Android libraries and so cannot run here. An in-memory object store: one store per process,
// shared by all threads (every store access is synchronized). Like Realm, getDefaultInstance()
// gives each thread one reference-counted instance, and writes need that instance's transaction.
// Only the members the app and its models call.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Realm {

    private static final Object LOCK = new Object();
    private static final Map<Class<?>, List<RealmObject>> STORE = new LinkedHashMap<>();
    private static final ThreadLocal<Realm> THREAD_INSTANCE = new ThreadLocal<>();

    private int mOpenCount;
    private boolean mInTransaction;
    private final Set<RealmObject> mCreated = Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());
    private final List<RealmObject> mDeleted = new ArrayList<>();

    private Realm() {
    }

    public static Realm getDefaultInstance() {
        Realm realm = THREAD_INSTANCE.get();
        if (realm == null) {
            realm = new Realm();
            THREAD_INSTANCE.set(realm);
        }
        realm.mOpenCount++;
        return realm;
    }

    /**
     * The open instance of the calling thread, or null.
     */
    static Realm threadInstance() {
        return THREAD_INSTANCE.get();
    }

    /**
     * The last close of a thread's instance cancels a transaction left open.
     */
    public void close() {
        if (mOpenCount == 0) return;
        mOpenCount--;
        if (mOpenCount == 0) {
            if (mInTransaction) cancelTransaction();
            if (THREAD_INSTANCE.get() == this) THREAD_INSTANCE.remove();
        }
    }

    public void refresh() {
    }

    public boolean isInTransaction() {
        return mInTransaction;
    }

    public void beginTransaction() {
        if (mOpenCount == 0) throw new IllegalStateException("This Realm instance has already been closed.");
        if (mInTransaction) throw new IllegalStateException("The Realm is already in a write transaction.");
        mInTransaction = true;
        mCreated.clear();
        mDeleted.clear();
    }

    public void commitTransaction() {
        checkInTransaction();
        mInTransaction = false;
        mCreated.clear();
        mDeleted.clear();
    }

    /**
     * Drops the objects this transaction created and puts back the ones it deleted. Field changes
     * made to existing objects stay.
     */
    public void cancelTransaction() {
        if (!mInTransaction) throw new IllegalStateException("Can't cancel a non-existing write transaction.");
        synchronized (LOCK) {
            for (RealmObject o : mDeleted) {
                if (!mCreated.contains(o)) {
                    o.mRemoved = false;
                    table(o.getClass()).add(o);
                }
            }
            for (RealmObject o : mCreated) {
                removeFromStore(o);
            }
        }
        mInTransaction = false;
        mCreated.clear();
        mDeleted.clear();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Stores the object itself (no copy is made) and returns it.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        if (object.mManaged && !object.mRemoved) return object;
        synchronized (LOCK) {
            object.mManaged = true;
            object.mRemoved = false;
            table(object.getClass()).add(object);
        }
        mCreated.add(object);
        return object;
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkInTransaction();
        synchronized (LOCK) {
            List<RealmObject> table = table(clazz);
            for (RealmObject o : table) {
                o.mRemoved = true;
                mDeleted.add(o);
            }
            table.clear();
        }
    }

    public void deleteAll() {
        checkInTransaction();
        synchronized (LOCK) {
            for (Class<?> clazz : new ArrayList<>(STORE.keySet())) {
                delete(clazz.asSubclass(RealmObject.class));
            }
        }
    }

    void remove(RealmObject object) {
        checkInTransaction();
        synchronized (LOCK) {
            removeFromStore(object);
        }
        mDeleted.add(object);
    }

    void checkInTransaction() {
        if (!mInTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    /**
     * A snapshot of the stored objects of one class, in insertion order.
     */
    @SuppressWarnings("unchecked")
    static <E extends RealmObject> List<E> snapshot(Class<E> clazz) {
        synchronized (LOCK) {
            return new ArrayList<>((List<E>) (List<?>) table(clazz));
        }
    }

    private static void removeFromStore(RealmObject object) {
        List<RealmObject> table = table(object.getClass());
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == object) {
                table.remove(i);
                break;
            }
        }
        object.mRemoved = true;
    }

    private static List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = STORE.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            STORE.put(clazz, table);
        }
        return table;
    }
}
