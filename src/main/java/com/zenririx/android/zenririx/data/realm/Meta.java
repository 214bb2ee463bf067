package com.zenririx.android.zenririx.data.realm;

import org.json.JSONArray;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * Small stored data under a key, e.g. the MPM sticky widget of the home screen.
 */
public class Meta extends RealmObject {

    private String key;
    private String excerpt;
    private String lives;

    public static Meta find(Realm realm, String key) {
        return realm.where(Meta.class).equalTo("key", key).findFirst();
    }

    /**
     * Creates or updates the row of key inside the caller's transaction; lives is kept as JSON text.
     */
    public static void saveToRealm(Realm realm, String key, String excerpt, JSONArray lives) {
        Meta meta = find(realm, key);
        if (meta == null) {
            meta = new Meta();
            meta.key = key;
            meta = realm.copyToRealm(meta);
        }
        meta.excerpt = excerpt;
        meta.lives = lives == null ? null : lives.toString();
    }

    public String getExcerpt() {
        return excerpt;
    }

    public String getLives() {
        return lives;
    }
}
