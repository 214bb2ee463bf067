package com.zenririx.android.zenririx.data.realm;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;

/**
 * A stored post. Each list it appears in (home, recommended, audio posts, audio podcasts, reads)
 * keeps its position in its own nullable order field.
 */
public class Post extends RealmObject {

    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private String id;
    private String title;
    private String url;
    private String excerpt;
    private String publishedAt;
    private boolean locked;
    private RealmList<AuthorTagCategory> authors = new RealmList<>();
    private AuthorTagCategory category;
    private RealmList<AuthorTagCategory> tags = new RealmList<>();
    private Image image;
    private Audio audio;
    private String content;

    public Integer homeOrder;
    public Integer recommendedOrder;
    private Integer readOrder;
    private Integer audioPostsOrder;
    private Integer audioPodcastsOrder;

    private Integer commentsCount;
    private Boolean commentsOpen;
    private String postRecommendsJson;
    private long lastRecommendedPostsUpdateTime;

    /**
     * Path of the downloaded audio file, set by whoever downloads it.
     */
    private String downloadedAudioFile;

    public static Post find(Realm realm, String id) {
        return realm.where(Post.class).equalTo("id", id).findFirst();
    }

    public static RealmResults<Post> getHomePosts(Realm realm) {
        return realm.where(Post.class).isNotNull("homeOrder").sort("homeOrder").findAll();
    }

    public static RealmResults<Post> getRecommendedPosts(Realm realm) {
        return realm.where(Post.class).isNotNull("recommendedOrder").sort("recommendedOrder").findAll();
    }

    public static RealmResults<Post> getAudioPosts(Realm realm) {
        return realm.where(Post.class).isNotNull("audioPostsOrder").sort("audioPostsOrder").findAll();
    }

    public static RealmResults<Post> getAudioPodcasts(Realm realm) {
        return realm.where(Post.class).isNotNull("audioPodcastsOrder").sort("audioPodcastsOrder").findAll();
    }

    public static RealmResults<Post> getReadPosts(Realm realm) {
        return realm.where(Post.class).isNotNull("readOrder").sort("readOrder").findAll();
    }

    /**
     * Creates or updates the post with the json's id; must run inside the caller's transaction.
     * Keys read: id, title, url, excerpt,
     * published_at, locked, authors[] / category / tags[] (author, tag and category objects: id,
     * slug, name, url), image {id, sizes[{width, height, url}]}, audio {id, url}, content (HTML).
     * A key that is absent keeps the stored value; one that is present (even null) replaces it.
     */
    public static Post parseJsonResponseAndSaveToRealm(JSONObject json, Realm realm) throws JSONException {
        String id = json.getString("id");
        Post post = find(realm, id);
        if (post == null) {
            post = new Post();
            post.id = id;
            post = realm.copyToRealm(post);
        }
        if (json.has("title")) post.title = getString(json, "title");
        if (json.has("url")) post.url = getString(json, "url");
        if (json.has("excerpt")) post.excerpt = getString(json, "excerpt");
        if (json.has("published_at")) post.publishedAt = getString(json, "published_at");
        if (json.has("locked")) post.locked = json.optBoolean("locked", false);
        if (json.has("content")) post.content = getString(json, "content");
        if (json.has("authors")) post.authors = parseList(json.optJSONArray("authors"), realm, "author");
        if (json.has("tags")) post.tags = parseList(json.optJSONArray("tags"), realm, "tag");
        if (json.has("category")) {
            JSONObject categoryJson = json.optJSONObject("category");
            post.category = categoryJson == null ? null : AuthorTagCategory.parseJsonResponseAndSaveToRealm(categoryJson, realm, "category");
        }
        if (json.has("image")) {
            JSONObject imageJson = json.optJSONObject("image");
            post.image = imageJson == null ? null : Image.parseJsonResponseAndSaveToRealm(imageJson, realm);
        }
        if (json.has("audio")) {
            JSONObject audioJson = json.optJSONObject("audio");
            post.audio = audioJson == null ? null : Audio.parseJsonResponseAndSaveToRealm(audioJson, realm);
        }
        return post;
    }

    private static RealmList<AuthorTagCategory> parseList(JSONArray array, Realm realm, String type) throws JSONException {
        RealmList<AuthorTagCategory> list = new RealmList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(AuthorTagCategory.parseJsonResponseAndSaveToRealm(array.getJSONObject(i), realm, type));
        }
        return list;
    }

    /**
     * The string value of key, or null when the key is missing or JSON null.
     */
    static String getString(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public List<AuthorTagCategory> getAllAuthors() {
        return authors;
    }

    public AuthorTagCategory getCategory() {
        return category;
    }

    public RealmList<AuthorTagCategory> getTags() {
        return tags;
    }

    public boolean isLocked() {
        return locked;
    }

    public Audio getAudio() {
        return audio;
    }

    Image getImage() {
        return image;
    }

    /**
     * Every {@code <img src>} of the content, in order. The src is both the key the HTML is matched
     * by and the address to download ("//host/..." gets https).
     */
    public List<HtmlImage> getContentHtmlImages(Context context) {
        List<HtmlImage> images = new ArrayList<>();
        if (content == null) return images;
        Matcher matcher = IMG_SRC.matcher(content);
        while (matcher.find()) {
            String src = matcher.group(1);
            images.add(new HtmlImage(src, src.startsWith("//") ? "https:" + src : src));
        }
        return images;
    }

    /**
     * The downloaded file of this post's audio, or null when audioId is not that audio or nothing
     * was downloaded.
     */
    public String getDownloadedFileIfAny(String audioId) {
        if (audio == null || !audio.getId().equals(audioId)) return null;
        return downloadedAudioFile;
    }

    public void setDownloadedAudioFile(String path) {
        downloadedAudioFile = path;
    }

    public void setAudioPostsOrder(int order) {
        audioPostsOrder = order;
    }

    public void setAudioPodcastsOrder(int order) {
        audioPodcastsOrder = order;
    }

    public Integer getReadOrder() {
        return readOrder;
    }

    public void setReadOrder(Integer readOrder) {
        this.readOrder = readOrder;
    }

    public Integer getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(Integer commentsCount) {
        this.commentsCount = commentsCount;
    }

    public Boolean getCommentsOpen() {
        return commentsOpen;
    }

    public void setCommentsOpen(Boolean commentsOpen) {
        this.commentsOpen = commentsOpen;
    }

    public String getPostRecommendsJson() {
        return postRecommendsJson;
    }

    public void setPostRecommendsJson(String postRecommendsJson) {
        this.postRecommendsJson = postRecommendsJson;
    }

    public long getLastRecommendedPostsUpdateTime() {
        return lastRecommendedPostsUpdateTime;
    }

    public void setLastRecommendedPostsUpdateTime(long lastRecommendedPostsUpdateTime) {
        this.lastRecommendedPostsUpdateTime = lastRecommendedPostsUpdateTime;
    }

    /**
     * An image found in the post's HTML content.
     */
    public static class HtmlImage {
        private final String urlKey;
        private final String urlToDownload;

        public HtmlImage(String urlKey, String urlToDownload) {
            this.urlKey = urlKey;
            this.urlToDownload = urlToDownload;
        }

        public String getUrlKey() {
            return urlKey;
        }

        public String getUrlToDownload() {
            return urlToDownload;
        }
    }

    /**
     * One group of recommended posts: the tag or category id and its post ids. Stored as Gson JSON
     * in postRecommendsJson.
     */
    public static class PostRecommend {
        public String tagId;
        public List<String> postIds;

        public PostRecommend() {
        }
    }
}
