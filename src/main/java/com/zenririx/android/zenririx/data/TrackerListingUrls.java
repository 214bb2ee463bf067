/*
 * Stores five listing URLs (home, recommended, bookmark, audio posts and audio podcasts) under
 * separate keys in the given SharedPreferences. Each getter returns null until its setter has
 * stored a value. Each setter writes with apply(), which updates the in-memory preferences at once
 * and saves to disk in the background.
 */
package com.zenririx.android.zenririx.data;

import android.content.SharedPreferences;

/**
 * Listing URLs for Beam listing events, as the last loads reported them, kept in the preferences.
 */
public class TrackerListingUrls {

    /**
     * These strings are the stored key names, so renaming one makes its previously saved URL
     * unreadable and its getter returns null.
     */
    private static final String KEY_HOME = "listing_url_home";
    private static final String KEY_RECOMMENDED = "listing_url_recommended";
    private static final String KEY_BOOKMARK = "listing_url_bookmark";
    private static final String KEY_AUDIO_POSTS = "listing_url_audio_posts";
    private static final String KEY_AUDIO_PODCASTS = "listing_url_audio_podcasts";

    private final SharedPreferences mPrefs;

    public TrackerListingUrls(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public String getHomeListingUrl() {
        return mPrefs.getString(KEY_HOME, null);
    }

    public void setHomeListingUrl(String url) {
        // Passing null to putString removes the key, so the getter goes back to returning null.
        mPrefs.edit().putString(KEY_HOME, url).apply();
    }

    public String getRecommendedListingUrl() {
        return mPrefs.getString(KEY_RECOMMENDED, null);
    }

    public void setRecommendedListingUrl(String url) {
        mPrefs.edit().putString(KEY_RECOMMENDED, url).apply();
    }

    public String getBookmarkListingUrl() {
        return mPrefs.getString(KEY_BOOKMARK, null);
    }

    public void setBookmarkListingUrl(String url) {
        mPrefs.edit().putString(KEY_BOOKMARK, url).apply();
    }

    public String getAudioPostsListingUrl() {
        return mPrefs.getString(KEY_AUDIO_POSTS, null);
    }

    public void setAudioPostsListingUrl(String url) {
        mPrefs.edit().putString(KEY_AUDIO_POSTS, url).apply();
    }

    public String getAudioPodcastsListingUrl() {
        return mPrefs.getString(KEY_AUDIO_PODCASTS, null);
    }

    public void setAudioPodcastsListingUrl(String url) {
        mPrefs.edit().putString(KEY_AUDIO_PODCASTS, url).apply();
    }
}
