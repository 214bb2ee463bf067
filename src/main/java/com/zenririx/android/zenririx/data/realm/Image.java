package com.zenririx.android.zenririx.data.realm;

import com.zenririx.android.zenririx.BaseApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;

/**
 * An image with its sizes. toDownload marks the images of bookmarked posts whose files should be
 * kept offline.
 */
public class Image extends RealmObject {

    private String id;
    private RealmList<ImageSize> sizes = new RealmList<>();
    private boolean toDownload;

    public static RealmResults<Image> getImagesToDownload(Realm realm) {
        return realm.where(Image.class).equalTo("toDownload", true).findAll();
    }

    /**
     * Resets the download flag of every image; the rows stay. Opens its own transaction when the
     * caller has none.
     */
    public static void clearAllImagesToDownload(Realm realm) {
        boolean ownTransaction = !realm.isInTransaction();
        if (ownTransaction) realm.beginTransaction();
        getImagesToDownload(realm).setValue("toDownload", false);
        if (ownTransaction) realm.commitTransaction();
    }

    /**
     * Creates or updates by id inside the caller's transaction. Keys: id, sizes[{width, height, url}].
     */
    public static Image parseJsonResponseAndSaveToRealm(JSONObject json, Realm realm) throws JSONException {
        String id = json.getString("id");
        Image image = realm.where(Image.class).equalTo("id", id).findFirst();
        if (image == null) {
            image = new Image();
            image.id = id;
            image = realm.copyToRealm(image);
        }
        if (json.has("sizes")) {
            RealmList<ImageSize> sizes = new RealmList<>();
            JSONArray sizesJson = json.optJSONArray("sizes");
            for (int i = 0; sizesJson != null && i < sizesJson.length(); i++) {
                JSONObject sizeJson = sizesJson.getJSONObject(i);
                ImageSize size = new ImageSize();
                size.width = sizeJson.optInt("width");
                size.height = sizeJson.optInt("height");
                size.url = Post.getString(sizeJson, "url");
                sizes.add(size);
            }
            image.sizes = sizes;
        }
        return image;
    }

    public String getId() {
        return id;
    }

    public RealmList<ImageSize> getImageSizes() {
        return sizes;
    }

    void setToDownload(boolean toDownload) {
        this.toDownload = toDownload;
    }

    public static class ImageSize {
        public String url;
        int width;
        int height;

        /**
         * The offline file of this size of the image with the given id, in the app's images folder.
         */
        public File getFile(String imageId) {
            return new File(BaseApplication.getInstance().getImagesFolder(), imageId + "_" + width + "x" + height);
        }
    }
}
