package com.zenririx.android.zenririx.data.realm;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * One Beam session of a post listing: its URL, referer, the pageview id of its load event and the
 * seconds spent on it.
 */
public class BeamListingSession extends RealmObject {

    private String listingUrl;
    private String referer;
    private String lastSessionId;
    private int timeSpent;

    /**
     * A new session, stored in its own transaction when the caller has none.
     */
    public static BeamListingSession create(Realm realm, String listingUrl, String referer) {
        boolean ownTransaction = !realm.isInTransaction();
        if (ownTransaction) realm.beginTransaction();
        BeamListingSession session = new BeamListingSession();
        session.listingUrl = listingUrl;
        session.referer = referer;
        session = realm.copyToRealm(session);
        if (ownTransaction) realm.commitTransaction();
        return session;
    }

    public String getListingUrl() {
        return listingUrl;
    }

    public String getReferer() {
        return referer;
    }

    public String getLastSessionId() {
        return lastSessionId;
    }

    public void setLastSessionId(String lastSessionId) {
        this.lastSessionId = lastSessionId;
    }

    public int getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(int timeSpent) {
        this.timeSpent = timeSpent;
    }
}
