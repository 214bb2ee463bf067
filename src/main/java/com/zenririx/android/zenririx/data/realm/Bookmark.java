package com.zenririx.android.zenririx.data.realm;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.Sort;

/**
 * A bookmark from the server. Its post is stored separately and found by remoteId (the post id).
 * Lists are newest first (created_at).
 */
public class Bookmark extends RealmObject {

    private static final String TYPE_READ_LATER = "read_later";

    private String bookmarkId;
    private String remoteId;
    private String url;
    private String type;
    private String createdAt;
    private long createdAtTime;

    private static List<Bookmark> getAll(Realm realm, String type) {
        if (type == null) {
            return realm.where(Bookmark.class).sort("createdAtTime", Sort.DESCENDING).findAll();
        }
        return realm.where(Bookmark.class).equalTo("type", type).sort("createdAtTime", Sort.DESCENDING).findAll();
    }

    public static List<Bookmark> getForDownload(Realm realm) {
        return getAll(realm, null);
    }

    /**
     * The read-later bookmarks whose post is stored and has audio; the last one is where the next
     * audio load continues.
     */
    public static List<Bookmark> getAudioBookmarkPosts(Realm realm) {
        List<Bookmark> result = new ArrayList<>();
        for (Bookmark bookmark : getAll(realm, TYPE_READ_LATER)) {
            if (bookmark.getAudio() != null) result.add(bookmark);
        }
        return result;
    }

    /**
     * Up to limit read-later bookmarks that come after the one with afterBookmarkId.
     */
    public static List<Bookmark> getReadLaterBookmarksForAudioLoad(Realm realm, int limit, String afterBookmarkId) {
        List<Bookmark> all = getAll(realm, TYPE_READ_LATER);
        int start = 0;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).bookmarkId.equals(afterBookmarkId)) start = i + 1;
        }
        return new ArrayList<>(all.subList(start, Math.min(start + limit, all.size())));
    }

    /**
     * Creates or updates by id inside the caller's transaction; a bookmark with status "deleted" is
     * removed and null is returned. Keys: id, remote_id, url, type, status, created_at.
     */
    public static Bookmark parseJsonResponseAndSaveToRealm(JSONObject json, Realm realm) throws JSONException {
        String id = json.getString("id");
        Bookmark bookmark = realm.where(Bookmark.class).equalTo("bookmarkId", id).findFirst();
        if ("deleted".equals(Post.getString(json, "status"))) {
            if (bookmark != null) bookmark.deleteFromRealm();
            return null;
        }
        if (bookmark == null) {
            bookmark = new Bookmark();
            bookmark.bookmarkId = id;
            bookmark = realm.copyToRealm(bookmark);
        }
        if (json.has("remote_id")) bookmark.remoteId = Post.getString(json, "remote_id");
        if (json.has("url")) bookmark.url = Post.getString(json, "url");
        if (json.has("type")) bookmark.type = Post.getString(json, "type");
        if (json.has("created_at")) {
            bookmark.createdAt = Post.getString(json, "created_at");
            bookmark.createdAtTime = parseTime(bookmark.createdAt);
        }
        return bookmark;
    }

    private static long parseTime(String iso) {
        if (iso == null) return 0;
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(iso).getTime();
            } catch (ParseException ignored) {
            }
        }
        return 0;
    }

    public String getBookmarkId() {
        return bookmarkId;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public String getType() {
        return type;
    }

    public Post getPost() {
        return Post.find(getRealm(), remoteId);
    }

    public boolean containsPost() {
        return getPost() != null;
    }

    public boolean shouldLoadPost() {
        return !containsPost();
    }

    public Audio getAudio() {
        Post post = getPost();
        return post == null ? null : post.getAudio();
    }

    /**
     * Marks the post's image to be kept offline; must run inside the caller's transaction.
     */
    public void markImagesToDownload() {
        Post post = getPost();
        if (post != null && post.getImage() != null) post.getImage().setToDownload(true);
    }
}
