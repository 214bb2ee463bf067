/*
 * Holds the signed-in user and everything stored for that user. The user itself is Gson JSON under
 * one fixed key, read and written by the static methods; each read makes a fresh object, so a
 * changed field is kept only after saveUser. Per-user state, meaning the sync timestamps and the
 * reads paging state, lives under keys that key() prefixes with the user's id, so the instance
 * methods need the id set. Logout, account creation and removeRealmUserData each clear a different
 * part: the stored user, the per-user preference keys, or the user's rows in the default Realm.
 */
package com.zenririx.android.zenririx.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.google.gson.Gson;
import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.realm.Bookmark;
import com.zenririx.android.zenririx.data.realm.BookmarkSync;
import com.zenririx.android.zenririx.data.realm.Follow;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.auth.LogoutService;
import com.zenririx.android.zenririx.services.bookmarks.ReadsService;

import java.util.Date;

import io.realm.Realm;

/**
 * The signed-in user, kept as JSON in the preferences. The user's sync timestamps and reading
 * history state are kept next to it, under keys that carry the user's id.
 */
public class DennikUser {

    /**
     * Only this key is used as is; the other names here pass through key() and so differ per user.
     */
    private static final String KEY_LOGGED_USER = "logged_user";
    private static final String KEY_LAST_FOLLOWS_LOAD = "last_follows_load_timestamp";
    private static final String KEY_LAST_BOOKMARKS_REFRESH = "last_bookmarks_refresh_timestamp";
    private static final String KEY_LAST_BOOKMARKS_LOAD = "last_bookmarks_load_timestamp";
    private static final String KEY_READS_CONTAINS_MORE = "reads_contains_more";
    private static final String KEY_READS_LAST_LOAD_DATE = "reads_last_load_date";
    private static final String KEY_READS_LAST_POST_ID = "reads_last_post_id";

    private static final String COOKIE_URL = "https://news.example";
    private static final String COOKIE_TOKEN_NAME = "token";

    public String id;
    public String email;
    public String authToken;
    public String deviceToken;

    /**
     * Null when no user is stored.
     */
    public static DennikUser getLoggedUser(Context context) {
        String json = SharedPrefsData.getPrefs(context).getString(KEY_LOGGED_USER, null);
        // A missing key gives null; any stored JSON becomes a new DennikUser with the four public
        // fields.
        return json == null ? null : new Gson().fromJson(json, DennikUser.class);
    }

    public static void saveUser(Context context, DennikUser user) {
        // Every public field is written, tokens included; apply updates the in-memory preferences
        // at once and the disk later.
        SharedPrefsData.getPrefs(context).edit().putString(KEY_LOGGED_USER, new Gson().toJson(user)).apply();
    }

    /**
     * Gives the app's web views the signed-in session.
     */
    public void saveTokenToCookie() {
        CookieManager.getInstance().setCookie(COOKIE_URL, COOKIE_TOKEN_NAME + "=" + authToken);
    }

    /**
     * A new account starts with no sync state.
     */
    public void createAccount(Context context) {
        // After this, getReadLoadState returns its defaults: more posts assumed, no load date and
        // no last post id.
        clearSyncTimestamps(context);
        SharedPrefsData.getPrefs(context).edit()
                .remove(key(KEY_READS_CONTAINS_MORE))
                .remove(key(KEY_READS_LAST_LOAD_DATE))
                .remove(key(KEY_READS_LAST_POST_ID))
                .apply();
    }

    /**
     * Deletes the user's bookmarks, bookmark changes and follows from the store and drops the
     * reading and recommended orders of the posts.
     */
    public void removeRealmUserData() {
        Realm realm = Realm.getDefaultInstance();
        try {
            // All changes run in one transaction, so either every step commits or the finally
            // block cancels them all.
            realm.beginTransaction();
            realm.delete(Bookmark.class);
            realm.delete(BookmarkSync.class);
            realm.delete(Follow.class);
            // Posts are kept; only their order fields are set to null, across every stored post.
            realm.where(Post.class).findAll().setValue("readOrder", null);
            realm.where(Post.class).findAll().setValue("recommendedOrder", null);
            realm.commitTransaction();
        } finally {
            // A transaction is still open here only when a step before the commit threw;
            // cancelling rolls back the partial deletes before the instance is closed.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    /**
     * Tells the server, then forgets the stored user.
     */
    public void logout(Context context) {
        // The auth header value is taken before the stored user is removed.
        LogoutService.logout(context, BaseApplication.getInstance().getAuthTokenHeaderValue());
        SharedPrefsData.getPrefs(context).edit().remove(KEY_LOGGED_USER).apply();
    }

    void clearSyncTimestamps(Context context) {
        SharedPrefsData.getPrefs(context).edit()
                .remove(key(KEY_LAST_FOLLOWS_LOAD))
                .remove(key(KEY_LAST_BOOKMARKS_REFRESH))
                .remove(key(KEY_LAST_BOOKMARKS_LOAD))
                .apply();
    }

    private String key(String name) {
        // For example, id 42 and reads_last_post_id give user_42_reads_last_post_id.
        return "user_" + id + "_" + name;
    }

    private Long getTimestamp(Context context, String name) {
        SharedPreferences prefs = SharedPrefsData.getPrefs(context);
        // contains() tells a missing key from a stored zero: absent gives null, and a stored 0
        // gives 0.
        return prefs.contains(key(name)) ? prefs.getLong(key(name), 0) : null;
    }

    private void setTimestamp(Context context, String name, Long timestamp) {
        // Null removes the key, so a later read gives null again.
        if (timestamp == null) {
            SharedPrefsData.getPrefs(context).edit().remove(key(name)).apply();
        } else {
            SharedPrefsData.getPrefs(context).edit().putLong(key(name), timestamp).apply();
        }
    }

    public Long getLastFollowsLoadTimestamp(Context context) {
        return getTimestamp(context, KEY_LAST_FOLLOWS_LOAD);
    }

    public void setLastFollowsLoadTimestamp(long timestamp, Context context) {
        setTimestamp(context, KEY_LAST_FOLLOWS_LOAD, timestamp);
    }

    public Long getLastBookmarksRefreshTimestamp(Context context) {
        return getTimestamp(context, KEY_LAST_BOOKMARKS_REFRESH);
    }

    /**
     * Takes a Long, unlike the other setters, so passing null clears this timestamp.
     */
    public void setLastBookmarksRefreshTimestamp(Long timestamp, Context context) {
        setTimestamp(context, KEY_LAST_BOOKMARKS_REFRESH, timestamp);
    }

    public Long getLastBookmarksLoadTimestamp(Context context) {
        return getTimestamp(context, KEY_LAST_BOOKMARKS_LOAD);
    }

    public void setLastBookmarksLoadTimestamp(long timestamp, Context context) {
        setTimestamp(context, KEY_LAST_BOOKMARKS_LOAD, timestamp);
    }

    /**
     * A user with no saved state gets a new one, which assumes more posts exist.
     */
    public ReadsService.ReadsLoadState getReadLoadState(Context context) {
        SharedPreferences prefs = SharedPrefsData.getPrefs(context);
        ReadsService.ReadsLoadState state = new ReadsService.ReadsLoadState();
        state.containsMorePosts = prefs.getBoolean(key(KEY_READS_CONTAINS_MORE), true);
        Long lastLoadDate = getTimestamp(context, KEY_READS_LAST_LOAD_DATE);
        // The load date is stored as epoch milliseconds and rebuilt as a Date; absent gives null.
        state.lastLoadDate = lastLoadDate == null ? null : new Date(lastLoadDate);
        state.lastPostId = prefs.getString(key(KEY_READS_LAST_POST_ID), null);
        return state;
    }

    public void setReadLoadStateData(Context context, boolean containsMorePosts, Date lastLoadDate, String lastPostId) {
        SharedPrefsData.getPrefs(context).edit()
                .putBoolean(key(KEY_READS_CONTAINS_MORE), containsMorePosts)
                .putString(key(KEY_READS_LAST_POST_ID), lastPostId)
                .apply();
        // Written in a second edit, after the flag and post id. A null lastPostId given to
        // putString removes that key, and a null date removes the timestamp.
        setTimestamp(context, KEY_READS_LAST_LOAD_DATE, lastLoadDate == null ? null : lastLoadDate.getTime());
    }
}
