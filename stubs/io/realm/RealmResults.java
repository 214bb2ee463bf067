// Stand-in for io.realm.RealmResults (Realm Java): the result of a query, a snapshot list taken
// when the query ran (Realm's live updating is not modelled).
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    private final Realm mRealm;

    RealmResults(Realm realm, Collection<E> items) {
        super(items);
        mRealm = realm;
    }

    /**
     * Sets the named field of every object by reflection. Needs a write transaction.
     */
    public void setValue(String fieldName, Object value) {
        mRealm.checkInTransaction();
        for (E object : this) {
            RealmQuery.setFieldValue(object, fieldName, value);
        }
    }
}
