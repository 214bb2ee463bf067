package com.zenririx.android.zenririx.data.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * A downloaded setup asset (type "style", "script" or "audioLock"): its URL and the file name it
 * was saved under in the app's files folder. Assets the setup no longer lists are marked for delete.
 */
public class Asset extends RealmObject {

    private String id;
    private String url;
    private String type;
    private String fileName;
    private boolean markedForDelete;

    /**
     * The ids of the assets not marked for delete, in a new mutable list.
     */
    public static List<String> getOldAssetIds(Realm realm) {
        List<String> ids = new ArrayList<>();
        for (Asset asset : realm.where(Asset.class).equalTo("markedForDelete", false).findAll()) {
            ids.add(asset.id);
        }
        return ids;
    }

    public static Asset findAsset(Realm realm, String url) {
        return realm.where(Asset.class).equalTo("url", url).equalTo("markedForDelete", false).findFirst();
    }

    public static Asset find(Realm realm, String id) {
        return realm.where(Asset.class).equalTo("id", id).findFirst();
    }

    /**
     * Creates a new asset row inside the caller's transaction.
     */
    public static Asset parseJsonResponseAndSaveToRealm(Realm realm, String url, String type, String fileName) {
        Asset asset = new Asset();
        asset.id = UUID.randomUUID().toString();
        asset.url = url;
        asset.type = type;
        asset.fileName = fileName;
        return realm.copyToRealm(asset);
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isMarkedForDelete() {
        return markedForDelete;
    }

    public void markForDelete() {
        markedForDelete = true;
    }
}
