/*
 * Wraps one private SharedPreferences file that holds the app's settings and sync state. Each
 * getter reads one key with a default, and each setter writes with apply, which changes the
 * in-memory values at once and the file later; JSON values go through one shared Gson.
 * TrackerListingUrls and NotificationsData are made lazily over the same preferences and cached
 * here. clearSyncTimestamps reaches into DennikUser so that the per-user timestamps are cleared
 * together with the app-wide ones.
 */
package com.zenririx.android.zenririx.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The app's stored settings and state, over one SharedPreferences file. Timestamps are returned
 * as Long and are null when never set.
 */
public class SharedPrefsData {

    /**
     * Also used by the static getPrefs, so other classes that call it read and write this same
     * file.
     */
    public static final String PREFS_NAME = "zenririx_prefs";

    private static final String KEY_SERVER_BASE_URL = "server_base_url";
    private static final String KEY_PHONE_DEVICE_ID = "phone_device_id";
    private static final String KEY_TRACKER = "tracker";
    private static final String KEY_FONT_SIZE = "font_size";
    private static final String KEY_DEVELOPER_MODE = "developer_mode";
    private static final String KEY_INTRO_FINISHED = "intro_finished";
    private static final String KEY_REVIEW_RESULT = "review_result";
    private static final String KEY_REVIEW_REMIND_DATE = "review_remind_date";
    private static final String KEY_FIRST_OPEN = "first_open";
    private static final String KEY_APP_OPENS_COUNT = "app_opens_count";
    private static final String KEY_LOGIN_LAUNCHER_OPENED = "login_launcher_opened";
    private static final String KEY_SUBSCRIPTION_LAUNCHER_OPENED = "subscription_launcher_opened";
    private static final String KEY_SETUP_FULL_LOAD_TIMESTAMP = "setup_full_load_timestamp";
    private static final String KEY_SETUP_PARTIAL_LOAD_TIMESTAMP = "setup_partial_load_timestamp";
    private static final String KEY_AUDIO_POSTS_LOAD_TIMESTAMP = "audio_android_auto_posts_load_timestamp";
    private static final String KEY_AUDIO_PODCASTS_LOAD_TIMESTAMP = "audio_android_auto_podcasts_load_timestamp";
    private static final String KEY_MENU_COUNT = "menu_count";
    private static final String KEY_NEWS_FILTER_AUTHORS = "news_filter_authors";
    private static final String KEY_TEST_POST_ID = "test_post_id";
    private static final String KEY_AUDIO_CATEGORY = "audio_category";
    private static final String KEY_SHOOTY_BUY_URL = "shooty_buy_url";
    private static final String KEY_FEATURE = "feature";
    private static final String KEY_BLACK_LISTED_AUTHOR_TAGS = "black_listed_author_tags";
    private static final String KEY_POST_IDS_TO_BOOKMARK = "post_ids_to_bookmark";
    private static final String KEY_AUDIO_AUTO_PLAY = "audio_auto_play";
    private static final String KEY_AUDIO_PLAYBACK_SPEED = "audio_playback_speed";

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final Gson mGson = new Gson();
    /**
     * Null until first asked for; the synchronized getters build each one once per instance.
     */
    private TrackerListingUrls mTrackerListingUrls;
    private NotificationsData mNotificationsData;

    public SharedPrefsData(Context context) {
        // Keeps the application context when there is one, since this object and its
        // NotificationsData hold the context for their whole life; the passed context is the
        // fallback.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = getPrefs(mContext);
    }

    public static SharedPreferences getPrefs(Context context) {
        // MODE_PRIVATE keeps the file to this app, and every call with the same name returns the
        // same preferences object.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Long getTimestamp(String key) {
        // contains() tells an unset key from a stored 0, so a never-set timestamp comes back as
        // null and a stored 0 as 0.
        return mPrefs.contains(key) ? mPrefs.getLong(key, 0) : null;
    }

    /**
     * Takes a primitive long, so it can only write a value, not clear one; clearing is done by
     * removing the key, as clearSyncTimestamps does.
     */
    private void setTimestamp(String key, long timestamp) {
        mPrefs.edit().putLong(key, timestamp).apply();
    }

    // server setting: null means the app's own hosts

    public String getServerBaseUrl() {
        return mPrefs.getString(KEY_SERVER_BASE_URL, null);
    }

    public void setServerBaseUrl(String url) {
        mPrefs.edit().putString(KEY_SERVER_BASE_URL, url).apply();
    }

    /**
     * Created on first use and kept for the install.
     */
    public synchronized String getPhoneDeviceId() {
        // Synchronized so two first calls on this instance cannot each make and store a different
        // id. Once stored, the same id is returned until the preferences are cleared.
        String id = mPrefs.getString(KEY_PHONE_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            mPrefs.edit().putString(KEY_PHONE_DEVICE_ID, id).apply();
        }
        return id;
    }

    // tracker, listing urls, notifications, font size

    public BeamTracker getTracker() {
        String json = mPrefs.getString(KEY_TRACKER, null);
        // Unlike getFeature, a missing value gives an empty BeamTracker, whose url and bookmark
        // url are null and whose flags are all false.
        return json == null ? new BeamTracker() : mGson.fromJson(json, BeamTracker.class);
    }

    public void setTracker(BeamTracker tracker) {
        mPrefs.edit().putString(KEY_TRACKER, mGson.toJson(tracker)).apply();
    }

    public synchronized TrackerListingUrls getTrackerListingUrls() {
        // Built on the first call over the same preferences and reused after that, so all callers
        // share one instance.
        if (mTrackerListingUrls == null) {
            mTrackerListingUrls = new TrackerListingUrls(mPrefs);
        }
        return mTrackerListingUrls;
    }

    public synchronized NotificationsData getNotificationsData() {
        if (mNotificationsData == null) {
            mNotificationsData = new NotificationsData(mContext, mPrefs);
        }
        return mNotificationsData;
    }

    public TimelineFontSize getFontSize() {
        // Stored as the size's position number; with nothing stored, the NORMAL position is looked
        // up.
        return TimelineFontSize.getFontSizeForPosition(mPrefs.getInt(KEY_FONT_SIZE, TimelineFontSize.NORMAL.position));
    }

    public void setFontSize(TimelineFontSize fontSize) {
        mPrefs.edit().putInt(KEY_FONT_SIZE, fontSize.position).apply();
    }

    // flags and review prompt

    public boolean isDeveloperMode() {
        return mPrefs.getBoolean(KEY_DEVELOPER_MODE, false);
    }

    public void setDeveloperMode(boolean developerMode) {
        mPrefs.edit().putBoolean(KEY_DEVELOPER_MODE, developerMode).apply();
    }

    public boolean introWasFinished() {
        return mPrefs.getBoolean(KEY_INTRO_FINISHED, false);
    }

    public void setIntroFinished(boolean finished) {
        mPrefs.edit().putBoolean(KEY_INTRO_FINISHED, finished).apply();
    }

    /**
     * Null until a result is stored; the text is kept exactly as given.
     */
    public String getReviewResult() {
        return mPrefs.getString(KEY_REVIEW_RESULT, null);
    }

    public void setReviewResult(String result) {
        mPrefs.edit().putString(KEY_REVIEW_RESULT, result).apply();
    }

    public Date getReviewRemindDate() {
        Long time = getTimestamp(KEY_REVIEW_REMIND_DATE);
        return time == null ? null : new Date(time);
    }

    public void setReviewRemindDate(Date date) {
        // The date must not be null, since getTime() is called on it; the time is kept as epoch
        // milliseconds.
        setTimestamp(KEY_REVIEW_REMIND_DATE, date.getTime());
    }

    public Date getFirstOpen() {
        // Null until setFirstOpen is first called.
        Long time = getTimestamp(KEY_FIRST_OPEN);
        return time == null ? null : new Date(time);
    }

    public void setFirstOpen(Date date) {
        setTimestamp(KEY_FIRST_OPEN, date.getTime());
    }

    public int getAppOpensCount() {
        // Starts at 0; MainActivity adds one on each fresh start.
        return mPrefs.getInt(KEY_APP_OPENS_COUNT, 0);
    }

    public void setAppOpensCount(int count) {
        mPrefs.edit().putInt(KEY_APP_OPENS_COUNT, count).apply();
    }

    // login state

    public boolean loginLauncherWasOpened() {
        return mPrefs.getBoolean(KEY_LOGIN_LAUNCHER_OPENED, false);
    }

    public void setLoginLauncherWasOpened(boolean opened) {
        mPrefs.edit().putBoolean(KEY_LOGIN_LAUNCHER_OPENED, opened).apply();
    }

    public boolean subscriptionLauncherWasOpened() {
        return mPrefs.getBoolean(KEY_SUBSCRIPTION_LAUNCHER_OPENED, false);
    }

    public void setSubscriptionLauncherOpened(boolean opened) {
        mPrefs.edit().putBoolean(KEY_SUBSCRIPTION_LAUNCHER_OPENED, opened).apply();
    }

    /**
     * Clears the setup and audio load timestamps and the signed-in user's follows and bookmarks
     * timestamps, so everything loads again.
     */
    public void clearSyncTimestamps() {
        // Removing these keys makes their getters return null, the state before any load.
        mPrefs.edit()
                .remove(KEY_SETUP_FULL_LOAD_TIMESTAMP)
                .remove(KEY_SETUP_PARTIAL_LOAD_TIMESTAMP)
                .remove(KEY_AUDIO_POSTS_LOAD_TIMESTAMP)
                .remove(KEY_AUDIO_PODCASTS_LOAD_TIMESTAMP)
                .apply();
        // The per-user follows and bookmarks timestamps sit under keys that carry the user's id,
        // so they are cleared through the stored user. With nobody signed in, only the app-wide
        // keys are removed.
        DennikUser user = DennikUser.getLoggedUser(mContext);
        if (user != null) {
            user.clearSyncTimestamps(mContext);
        }
    }

    // setup

    public Long getSetupFullLoadTimestamp(Context context) {
        // Null before the first full setup load is recorded, or after clearSyncTimestamps.
        return getTimestamp(KEY_SETUP_FULL_LOAD_TIMESTAMP);
    }

    public void setSetupFullLoadTimestamp(long timestamp, Context context) {
        setTimestamp(KEY_SETUP_FULL_LOAD_TIMESTAMP, timestamp);
    }

    public Long getSetupPartialLoadTimestamp(Context context) {
        return getTimestamp(KEY_SETUP_PARTIAL_LOAD_TIMESTAMP);
    }

    public void setSetupPartialLoadTimestamp(long timestamp, Context context) {
        setTimestamp(KEY_SETUP_PARTIAL_LOAD_TIMESTAMP, timestamp);
    }

    public int getMenuCount() {
        return mPrefs.getInt(KEY_MENU_COUNT, 0);
    }

    public void setMenuCount(int menuCount) {
        mPrefs.edit().putInt(KEY_MENU_COUNT, menuCount).apply();
    }

    public List<String> getNewsFilterAuthors() {
        String json = mPrefs.getString(KEY_NEWS_FILTER_AUTHORS, null);
        if (json == null) {
            return new ArrayList<>();
        }
        // A TypeToken carries the List<String> type, which Gson cannot get from a class at run
        // time; a missing key gives a new empty list.
        return mGson.fromJson(json, new TypeToken<List<String>>() {}.getType());
    }

    public void setNewsFilterAuthors(List<String> authors) {
        mPrefs.edit().putString(KEY_NEWS_FILTER_AUTHORS, mGson.toJson(authors)).apply();
    }

    public String getTestPostId() {
        return mPrefs.getString(KEY_TEST_POST_ID, null);
    }

    public void setTestPostId(String postId) {
        mPrefs.edit().putString(KEY_TEST_POST_ID, postId).apply();
    }

    public String getAudioCategory() {
        return mPrefs.getString(KEY_AUDIO_CATEGORY, null);
    }

    public void setAudioCategory(String category) {
        mPrefs.edit().putString(KEY_AUDIO_CATEGORY, category).apply();
    }

    public String getShootyBuyUrl() {
        return mPrefs.getString(KEY_SHOOTY_BUY_URL, null);
    }

    public void setShootyBuyUrl(String url) {
        mPrefs.edit().putString(KEY_SHOOTY_BUY_URL, url).apply();
    }

    public Feature getFeature() {
        String json = mPrefs.getString(KEY_FEATURE, null);
        // Null when nothing is stored; values come back as Gson builds them for Object, not as
        // their original Java types.
        return json == null ? null : mGson.fromJson(json, Feature.class);
    }

    public void setFeature(Feature feature) {
        mPrefs.edit().putString(KEY_FEATURE, mGson.toJson(feature)).apply();
    }

    // follows, bookmarks, audio

    public Collection<String> getBlackListedAuthorTags() {
        // Copied because the set that SharedPreferences returns must not be changed; the caller
        // can change the copy freely.
        return new HashSet<>(mPrefs.getStringSet(KEY_BLACK_LISTED_AUTHOR_TAGS, new HashSet<String>()));
    }

    public synchronized void addBlackListedAuthorTags(String id) {
        // A tag already in the set leaves it unchanged. The method is synchronized so two adds on
        // this instance cannot each read the old set and drop the other's tag.
        Set<String> ids = new HashSet<>(getBlackListedAuthorTags());
        ids.add(id);
        mPrefs.edit().putStringSet(KEY_BLACK_LISTED_AUTHOR_TAGS, ids).apply();
    }

    /**
     * The stored set of post ids waiting to be bookmarked; a synced id leaves it.
     */
    public synchronized void removePostIdToBookmark(String postId) {
        // Removing an id that is not in the set writes the same set back; a missing key is treated
        // as an empty set.
        Set<String> ids = new HashSet<>(mPrefs.getStringSet(KEY_POST_IDS_TO_BOOKMARK, new HashSet<String>()));
        ids.remove(postId);
        mPrefs.edit().putStringSet(KEY_POST_IDS_TO_BOOKMARK, ids).apply();
    }

    public Long getLastAudioAndroidAutoPostsLoadTimestamp(Context context) {
        return getTimestamp(KEY_AUDIO_POSTS_LOAD_TIMESTAMP);
    }

    public void setLastAudioAndroidAutoPostsLoadTimestamp(long timestamp, Context context) {
        setTimestamp(KEY_AUDIO_POSTS_LOAD_TIMESTAMP, timestamp);
    }

    public Long getLastAudioAndroidAutoPodcastsLoadTimestamp(Context context) {
        return getTimestamp(KEY_AUDIO_PODCASTS_LOAD_TIMESTAMP);
    }

    public void setLastAudioAndroidAutoPodcastsLoadTimestamp(long timestamp, Context context) {
        setTimestamp(KEY_AUDIO_PODCASTS_LOAD_TIMESTAMP, timestamp);
    }

    public boolean isAudioAutoPlayEnabled() {
        // Auto play is on until it is turned off.
        return mPrefs.getBoolean(KEY_AUDIO_AUTO_PLAY, true);
    }

    public void setAudioAutoPlayEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_AUDIO_AUTO_PLAY, enabled).apply();
    }

    public float getAudioPlaybackSpeed() {
        // Defaults to 1.0 when nothing is stored.
        return mPrefs.getFloat(KEY_AUDIO_PLAYBACK_SPEED, 1.0f);
    }

    public void setAudioPlaybackSpeed(float speed) {
        mPrefs.edit().putFloat(KEY_AUDIO_PLAYBACK_SPEED, speed).apply();
    }
}
