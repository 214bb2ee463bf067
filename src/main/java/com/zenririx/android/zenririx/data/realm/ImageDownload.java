package com.zenririx.android.zenririx.data.realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * The downloaded file of an image found in a bookmarked post's HTML, keyed by its src URL.
 */
public class ImageDownload extends RealmObject {

    private String urlKey;
    private String fileName;

    public static ImageDownload findForClick(Realm realm, String url) {
        return realm.where(ImageDownload.class).equalTo("urlKey", url).findFirst();
    }

    /**
     * Creates the row when it is missing, in its own transaction when the caller has none.
     */
    public static ImageDownload findOrCreate(Realm realm, String urlKey) {
        ImageDownload imageDownload = findForClick(realm, urlKey);
        if (imageDownload == null) {
            boolean ownTransaction = !realm.isInTransaction();
            if (ownTransaction) realm.beginTransaction();
            imageDownload = new ImageDownload();
            imageDownload.urlKey = urlKey;
            imageDownload = realm.copyToRealm(imageDownload);
            if (ownTransaction) realm.commitTransaction();
        }
        return imageDownload;
    }

    /**
     * The downloads whose URL is none of the given images' keys.
     */
    public static List<ImageDownload> getImagesWithoutUrls(Realm realm, List<Post.HtmlImage> htmlImages) {
        List<String> urlKeys = new ArrayList<>();
        for (Post.HtmlImage htmlImage : htmlImages) {
            urlKeys.add(htmlImage.getUrlKey());
        }
        List<ImageDownload> result = new ArrayList<>();
        for (ImageDownload imageDownload : realm.where(ImageDownload.class).findAll()) {
            if (!urlKeys.contains(imageDownload.urlKey)) result.add(imageDownload);
        }
        return result;
    }

    public boolean fileExists() {
        return fileName != null && new File(fileName).exists();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFile(String path) {
        fileName = path;
    }
}
