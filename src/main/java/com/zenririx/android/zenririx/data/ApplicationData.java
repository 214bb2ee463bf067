/*
 * In-memory app state reached through BaseApplication. It holds reload flags for setup, follows
 * and bookmarks, and the signed-in user, loaded lazily from storage. saveLoggedUser and logout
 * keep the cached user, the stored user and the notification user id in step with each other.
 */
package com.zenririx.android.zenririx.data;

import android.content.Context;

import com.zenririx.android.zenririx.BaseApplication;

public class ApplicationData {

    public boolean reloadSubscriptions = false;

    public DennikUser mLoggedUser;
    public Integer mLastKnownNumberOfActiveSubscriptions;
    public boolean mSetupShouldBeLoaded = true;
    public boolean mFollowsShouldBeLoaded = true;
    public boolean mBookmarksShouldBeLoaded = true;
    public boolean mContainsMoreBookmarkAudioPostsToLoad = true;
    public boolean mRequestAddConsent = true;
    /**
     * Used for the lazy user load and for logout; saveLoggedUser takes its own context argument
     * instead.
     */
    private Context context;

    public ApplicationData(Context context) {
        this.context = context;
    }

    public boolean isUserLoggedIn() {
        return getLoggedUser() != null;
    }

    /**
     * Reads the stored user only while the cache is null, so while storage yields no user the read
     * repeats on every call.
     */
    public DennikUser getLoggedUser() {
        if (mLoggedUser == null) {
            mLoggedUser = DennikUser.getLoggedUser(context);
        }
        return mLoggedUser;
    }

    /**
     * The user is cached and stored before the notification user id is updated and the token is
     * written to a cookie.
     */
    public void saveLoggedUser(Context context, DennikUser user, boolean createAccount) {
        mLoggedUser = user;
        DennikUser.saveUser(context, user);
        BaseApplication.getInstance().getSharedPrefsData().clearSyncTimestamps();
        BaseApplication.getInstance().getSharedPrefsData().setLoginLauncherWasOpened(true);
        BaseApplication.getInstance().getSharedPrefsData().setSubscriptionLauncherOpened(true);
        BaseApplication.getInstance().getSharedPrefsData().getNotificationsData().updateUserId();
        mLoggedUser.saveTokenToCookie();

        // After creating the account it removes the user's Realm data and sets the follows and
        // bookmarks flags on the shared ApplicationData, so those lists load again.
        if (createAccount) {
            mLoggedUser.createAccount(context);
            mLoggedUser.removeRealmUserData();
            BaseApplication.getInstance().getAppData().mFollowsShouldBeLoaded = true;
            BaseApplication.getInstance().getAppData().mBookmarksShouldBeLoaded = true;
            BaseApplication.getInstance().getAppData().mContainsMoreBookmarkAudioPostsToLoad = true;
        }
    }

    /**
     * getLoggedUser may first load a stored user, so a user saved in storage but not yet cached is
     * still logged out here.
     */
    public void logout() {
        if (getLoggedUser() != null) {
            getLoggedUser().logout(context);
            mLoggedUser = null;
            BaseApplication.getInstance().getSharedPrefsData().getNotificationsData().updateUserId();
        }
        // Google sign-out runs whether or not a signed-in user was found.
        BaseApplication.getInstance().getGoogleLoginManager().signOut();
    }
}
