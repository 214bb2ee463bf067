// Stand-in for io.realm.RealmObject (Realm Java): the base of the stored models. A model object is
// "managed" once Realm.copyToRealm stored it; it stays valid until it is deleted.
package io.realm;

public abstract class RealmObject {

    transient boolean mManaged;
    transient boolean mRemoved;

    public boolean isValid() {
        return !mRemoved;
    }

    /**
     * Needs the calling thread's Realm to be in a write transaction.
     */
    public void deleteFromRealm() {
        if (!mManaged) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        if (mRemoved) throw new IllegalStateException("Object is no longer valid to operate on.");
        getRealm().remove(this);
    }

    /**
     * The calling thread's open Realm instance (null for an object never stored).
     */
    public Realm getRealm() {
        if (!mManaged) return null;
        Realm realm = Realm.threadInstance();
        if (realm == null) throw new IllegalStateException("This Realm instance has already been closed.");
        return realm;
    }
}
