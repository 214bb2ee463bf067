package com.zenririx.android.zenririx.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Notification settings kept in the preferences: the id of the user the notifications are for.
 */
public class NotificationsData {

    private static final String KEY_USER_ID = "notifications_user_id";

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public NotificationsData(Context context, SharedPreferences prefs) {
        mContext = context;
        mPrefs = prefs;
    }

    /**
     * Stores the signed-in user's id, or none when nobody is signed in.
     */
    public void updateUserId() {
        DennikUser user = DennikUser.getLoggedUser(mContext);
        mPrefs.edit().putString(KEY_USER_ID, user == null ? null : user.id).apply();
    }

    public String getUserId() {
        return mPrefs.getString(KEY_USER_ID, null);
    }
}
