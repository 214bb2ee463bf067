/*
 * Builds the app's shared parts once, when the process starts, and serves them through a static
 * instance so code without a Context can reach them. onCreate sets the instance and then
 * constructs the preferences, data, networking, audio, colouring, analytics, subscription and
 * Google login objects, passing this application to each that takes a context. The other methods
 * read through those parts: the signed-in user and bearer header values come from ApplicationData,
 * the per-install id from SharedPrefsData, and the dark-mode check from the current configuration.
 * postOnMain moves EventBus posts onto the main thread.
 */
package com.zenririx.android.zenririx;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.zenririx.android.zenririx.data.ApplicationData;
import com.zenririx.android.zenririx.data.ColoringUtils;
import com.zenririx.android.zenririx.data.DennikUser;
import com.zenririx.android.zenririx.data.GoogleLoginManager;
import com.zenririx.android.zenririx.data.SharedPrefsData;
import com.zenririx.android.zenririx.data.SubscriptionsData;
import com.zenririx.android.zenririx.ui.audio.AudioManager;
import com.zenririx.android.zenririx.utils.AnalyticsTrackers;
import com.zenririx.android.zenririx.utils.NetworkingUtils;
import com.zenririx.android.zenririx.utils.RestAdapters;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * Created by the host. Creates the app's parts once and hands them out.
 */
public class BaseApplication extends Application {

    /**
     * Null until onCreate runs, and getInstance() returns whatever is here, so a caller that runs
     * before that gets null.
     */
    private static BaseApplication sInstance;

    /**
     * Post ids of audio bookmarks the server no longer knows; skipped by later audio loads.
     */
    public Collection<String> mBookmarkAudioPostIdsIgnoreList = new ArrayList<>();

    /**
     * Each is built once in onCreate and held for the life of the process; the getters below
     * return these same instances, not copies.
     */
    private SharedPrefsData mSharedPrefsData;
    private ApplicationData mAppData;
    private RestAdapters mRestAdapters;
    private AudioManager mAudioManager;
    private ColoringUtils mColoringUtils;
    private AnalyticsTrackers mAnalyticsTrackers;
    private SubscriptionsData mSubscriptionsData;
    private GoogleLoginManager mGoogleLoginManager;
    // one id per process
    private final String mBeamSessionId = UUID.randomUUID().toString();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any part is built, so a constructor that calls getInstance() already gets
        // this application.
        sInstance = this;
        mSharedPrefsData = new SharedPrefsData(this);
        mAppData = new ApplicationData(this);
        mRestAdapters = new RestAdapters();
        mAudioManager = new AudioManager(this);
        mColoringUtils = new ColoringUtils(this);
        mAnalyticsTrackers = new AnalyticsTrackers();
        mSubscriptionsData = new SubscriptionsData(this);
        mGoogleLoginManager = new GoogleLoginManager(this);
    }

    public static BaseApplication getInstance() {
        return sInstance;
    }

    /**
     * Posts the event on EventBus from the main thread.
     */
    public static void postOnMain(final Object event) {
        // Posting always queues, so a caller that is already on the main thread still has its
        // event delivered after its current work returns, not during this call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(event);
            }
        });
    }

    public ApplicationData getAppData() {
        return mAppData;
    }

    public SharedPrefsData getSharedPrefsData() {
        return mSharedPrefsData;
    }

    public RestAdapters getRestAdapters() {
        return mRestAdapters;
    }

    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    public AnalyticsTrackers getAnalyticsTrackers() {
        return mAnalyticsTrackers;
    }

    public SubscriptionsData getSubscriptionsData() {
        return mSubscriptionsData;
    }

    public GoogleLoginManager getGoogleLoginManager() {
        return mGoogleLoginManager;
    }

    public ColoringUtils getColoringUtils() {
        return mColoringUtils;
    }

    public boolean isUserLoggedIn() {
        return mAppData.isUserLoggedIn();
    }

    public DennikUser getLoggedUser() {
        return mAppData.getLoggedUser();
    }

    /**
     * Null when no user is signed in or the user has no device token.
     */
    public String getDeviceTokenHeaderValue() {
        DennikUser user = getLoggedUser();
        // Both the user and its token are checked, so a signed-in user with no token gives null
        // instead of the prefix followed by the text null.
        if (user == null || user.deviceToken == null) {
            return null;
        }
        return NetworkingUtils.AUTH_BEARER + user.deviceToken;
    }

    /**
     * Null when no user is signed in or the user has no auth token.
     */
    public String getAuthTokenHeaderValue() {
        DennikUser user = getLoggedUser();
        if (user == null || user.authToken == null) {
            return null;
        }
        return NetworkingUtils.AUTH_BEARER + user.authToken;
    }

    /**
     * One id per install, kept in the preferences.
     */
    public String getPhoneDeviceId() {
        return mSharedPrefsData.getPhoneDeviceId();
    }

    public String getBeamSessionId() {
        return mBeamSessionId;
    }

    public File getImagesFolder() {
        // Lives in the app's internal files directory; mkdirs also makes any missing parent, and
        // an existing folder is returned as is.
        File folder = new File(getFilesDir(), "images");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    public boolean isDarkModeActive() {
        // Masking keeps only the night bits of uiMode, so only UI_MODE_NIGHT_YES counts; NIGHT_NO
        // and NIGHT_UNDEFINED both give false.
        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }
}
