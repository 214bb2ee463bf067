/*
 * Shows the app name as the first screen's only view. On a fresh start it records the first-open
 * date, raises the stored open count, and starts the setup, home, follows and bookmarks loads
 * before the review check.
 */
package com.zenririx.android.zenririx;

import android.os.Bundle;
import android.widget.TextView;

import com.zenririx.android.zenririx.data.SharedPrefsData;
import com.zenririx.android.zenririx.services.HomeService;
import com.zenririx.android.zenririx.services.SetupService;
import com.zenririx.android.zenririx.services.bookmarks.BookmarkSyncService;
import com.zenririx.android.zenririx.services.bookmarks.BookmarksService;
import com.zenririx.android.zenririx.services.follows.TopicFollowsSyncService;
import com.zenririx.android.zenririx.utils.GooglePlayReviewManager;

import java.util.Date;

/**
 * Launcher: counts the app open, starts the loads and offers the review prompt when it is due.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.app_name);
        setContentView(text);

        // A screen re-created after rotation is not a new open.
        if (savedInstanceState == null) {
            SharedPrefsData prefs = BaseApplication.getInstance().getSharedPrefsData();
            // Written only once, so the date stays that of the first open ever.
            if (prefs.getFirstOpen() == null) {
                prefs.setFirstOpen(new Date());
            }
            // Read, then written back through the preferences; for example, a stored 4 becomes 5.
            prefs.setAppOpensCount(prefs.getAppOpensCount() + 1);

            SetupService.loadIfNeeded(this);
            SetupService.loadPartialIfNeeded(this);
            HomeService.load(this);
            TopicFollowsSyncService.loadFollowsIfNeeded(this);
            BookmarksService.loadBookmarksIfNeeded(this);
            BookmarkSyncService.syncChangedBookmarks(this);

            // Runs after the first-open date and the open count are written, so anything it reads
            // from them already includes this open.
            GooglePlayReviewManager.launchGooglePlayReviewIfNeeded(this);
        }
    }
}
