package com.zenririx.android.zenririx.data.realm;

import java.util.UUID;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * One Beam event (its JSON) waiting to be sent to the tracker.
 */
public class BeamSync extends RealmObject {

    private String id;
    private String json;
    private long timestamp;
    private String pageviewId;
    private String action;

    /**
     * Stores the event, in its own transaction when the caller has none.
     */
    public static BeamSync createSyncObject(Realm realm, String json, long timestamp, String pageviewId, String action) {
        boolean ownTransaction = !realm.isInTransaction();
        if (ownTransaction) realm.beginTransaction();
        BeamSync sync = new BeamSync();
        sync.id = UUID.randomUUID().toString();
        sync.json = json;
        sync.timestamp = timestamp;
        sync.pageviewId = pageviewId;
        sync.action = action;
        sync = realm.copyToRealm(sync);
        if (ownTransaction) realm.commitTransaction();
        return sync;
    }

    public String getJson() {
        return json;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPageviewId() {
        return pageviewId;
    }

    public String getAction() {
        return action;
    }
}
