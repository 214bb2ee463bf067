package com.zenririx.android.zenririx.data.realm;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * A followed (or unfollowed) author or tag. The key is the server's topic, "author-<id>" or
 * "tag-<id>"; synced is false while a local change still has to reach the server.
 */
public class Follow extends RealmObject {

    private String key;
    private String type;
    private String authorTagCategoryId;
    private boolean followed;
    private boolean synced;

    public static List<String> getFollowedKeys() {
        Realm realm = Realm.getDefaultInstance();
        List<String> keys = new ArrayList<>();
        for (Follow follow : realm.where(Follow.class).equalTo("followed", true).findAll()) {
            keys.add(follow.key);
        }
        realm.close();
        return keys;
    }

    /**
     * Applies the server's state: the topic is stored as followed or not, already synced.
     */
    public static void followUnfollowFromMainSync(String key, boolean follow) {
        save(key, follow, true);
    }

    /**
     * Records a local follow or unfollow that the next sync sends to the server.
     */
    public static void followUnfollow(String key, boolean follow) {
        save(key, follow, false);
    }

    private static void save(String key, boolean follow, boolean synced) {
        Realm realm = Realm.getDefaultInstance();
        boolean ownTransaction = !realm.isInTransaction();
        if (ownTransaction) realm.beginTransaction();
        Follow f = realm.where(Follow.class).equalTo("key", key).findFirst();
        if (f == null) {
            f = new Follow();
            f.key = key;
            int dash = key.indexOf('-');
            f.type = dash < 0 ? null : key.substring(0, dash);
            f.authorTagCategoryId = key.substring(dash + 1);
            f = realm.copyToRealm(f);
        }
        f.followed = follow;
        f.synced = synced;
        if (ownTransaction) realm.commitTransaction();
        realm.close();
    }

    public static List<Follow> getUnsyncedFollows(Realm realm) {
        return realm.where(Follow.class).equalTo("synced", false).findAll();
    }

    public static List<Follow> getFollowingAuthors(Realm realm) {
        return realm.where(Follow.class).equalTo("followed", true).equalTo("type", "author").findAll();
    }

    public static List<Follow> getFollowingTags(Realm realm) {
        return realm.where(Follow.class).equalTo("followed", true).equalTo("type", "tag").findAll();
    }

    public boolean isFollowed() {
        return followed;
    }

    public String getKey() {
        return key;
    }

    public void setIsSynced() {
        synced = true;
    }

    public AuthorTagCategory getAuthorTagCategory() {
        return AuthorTagCategory.find(getRealm(), authorTagCategoryId, type);
    }

    public String getAuthorTagCategoryId() {
        return authorTagCategoryId;
    }
}
