/*
 * Stores the setup's menu entries in Realm and lists them by position. The parser finds an entry
 * by a key built from its type and its id or name, creates the entry when it is missing, and
 * overwrites its data and position. getAll returns the entries sorted by that position.
 */
package com.zenririx.android.zenririx.data.realm;

import org.json.JSONException;
import org.json.JSONObject;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

/**
 * A menu entry from the setup, in the order of the setup's "menu" array.
 */
public class Menu extends RealmObject {

    private String uniqueIdentifier;
    private String objectId;
    private String name;
    private String type;
    private String url;
    private String slug;
    private int position;
    /**
     * The parser never writes this, so it survives later parses of the same entry.
     */
    private boolean seen;

    public static RealmResults<Menu> getAll(Realm realm) {
        return realm.where(Menu.class).sort("position").findAll();
    }

    /**
     * Creates or updates by unique identifier inside the caller's transaction. Keys: name, type,
     * id, url, slug (all but name optional).
     */
    public static Menu parseJsonResponseAndSaveToRealm(JSONObject json, Realm realm, int position) throws JSONException {
        String type = Post.getString(json, "type");
        String objectId = Post.getString(json, "id");
        String name = Post.getString(json, "name");
        // The id wins over the name. Type "tag" with id "7" gives "tag-7", and with no id and name
        // "News" it gives "tag-News".
        String uniqueIdentifier = type + "-" + (objectId != null ? objectId : name);
        Menu menu = realm.where(Menu.class).equalTo("uniqueIdentifier", uniqueIdentifier).findFirst();
        if (menu == null) {
            menu = new Menu();
            menu.uniqueIdentifier = uniqueIdentifier;
            menu = realm.copyToRealm(menu);
        }
        // Each call overwrites these fields, so a key missing from the JSON clears the stored
        // value.
        menu.objectId = objectId;
        menu.name = name;
        menu.type = type;
        menu.url = Post.getString(json, "url");
        menu.slug = Post.getString(json, "slug");
        menu.position = position;
        return menu;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }
}
