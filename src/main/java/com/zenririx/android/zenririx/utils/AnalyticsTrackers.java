/*
 * Logs each event at info level under one tag as its name and post id; bookmarks use the fixed
 * name "bookmark".
 */
package com.zenririx.android.zenririx.utils;

import android.util.Log;

/**
 * Analytics events, written to the log.
 */
public class AnalyticsTrackers {

    private static final String TAG = "AnalyticsTrackers";

    public void logPostBookmark(String postId) {
        Log.i(TAG, "bookmark " + postId);
    }

    public void logAudioEvents(String event, String postId) {
        Log.i(TAG, event + " " + postId);
    }
}
