package com.zenririx.android.zenririx.data.realm;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

/**
 * A local bookmark change (add or delete) waiting to be sent to the server. It is finished once the
 * server accepted it; failed records the last attempt's failure, and the change stays pending.
 */
public class BookmarkSync extends RealmObject {

    private String postId;
    private String type;
    private String url;
    private boolean bookmarked;
    private boolean finished;
    private boolean failed;

    public static RealmResults<BookmarkSync> getBookmarksToSync(Realm realm) {
        return realm.where(BookmarkSync.class).equalTo("finished", false).findAll();
    }

    /**
     * Queues the change in its own Realm; a pending change of the same post and type is replaced.
     */
    public static void addPostBookmark(String postId, boolean bookmarked, String type, String url) {
        Realm realm = Realm.getDefaultInstance();
        boolean ownTransaction = !realm.isInTransaction();
        if (ownTransaction) realm.beginTransaction();
        BookmarkSync sync = realm.where(BookmarkSync.class).equalTo("postId", postId).equalTo("type", type)
                .equalTo("finished", false).findFirst();
        if (sync == null) {
            sync = new BookmarkSync();
            sync.postId = postId;
            sync.type = type;
            sync = realm.copyToRealm(sync);
        }
        sync.bookmarked = bookmarked;
        sync.url = url;
        sync.failed = false;
        if (ownTransaction) realm.commitTransaction();
        realm.close();
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public String getUrl() {
        return url;
    }

    public String getPostId() {
        return postId;
    }

    public String getType() {
        return type;
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * Called both inside and outside a transaction, so it opens one only when none is open.
     */
    public void setUrl(String url) {
        boolean ownTransaction = !getRealm().isInTransaction();
        if (ownTransaction) getRealm().beginTransaction();
        this.url = url;
        if (ownTransaction) getRealm().commitTransaction();
    }

    /**
     * Called both inside and outside a transaction, so it opens one only when none is open.
     */
    public void setAsFinished(boolean finished, boolean failed) {
        boolean ownTransaction = !getRealm().isInTransaction();
        if (ownTransaction) getRealm().beginTransaction();
        this.finished = finished;
        this.failed = failed;
        if (ownTransaction) getRealm().commitTransaction();
    }
}
