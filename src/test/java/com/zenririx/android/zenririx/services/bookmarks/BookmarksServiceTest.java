/*
 * Checks the bookmark download path. loadBookmarksIfNeeded or forceLoadBookmarks start
 * BookmarksService, whose run merges the server's list into Bookmark rows and saves two per-user
 * times: the server's refresh timestamp, used as the cursor for the next pull, and the local load
 * time, used for the once-a-day rule. A second pull must send the saved timestamp and apply only
 * the adds and deletes made since. The other tests cover when a load starts at all and what a
 * refused token leaves behind.
 */
package com.zenririx.android.zenririx.services.bookmarks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.DennikUser;
import com.zenririx.android.zenririx.data.realm.Bookmark;
import com.zenririx.android.zenririx.services.BookmarkDownloaderService;
import com.zenririx.android.zenririx.services.ServiceTestHelper;
import com.zenririx.android.zenririx.ui.audio.AndroidAutoBrowserService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import io.realm.Realm;

/** Bookmarks pull. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksServiceTest {

    @Rule
    public final ServiceTestHelper h = new ServiceTestHelper();

    /**
     * Opens and closes its own Realm on each call, so it sees the rows the service committed, in
     * the order getForDownload returns them.
     */
    private List<String> bookmarkedPosts() {
        Realm realm = Realm.getDefaultInstance();
        List<String> ids = new ArrayList<>();
        for (Bookmark b : Bookmark.getForDownload(realm)) ids.add(b.getRemoteId());
        realm.close();
        return ids;
    }

    @Test
    public void pullMergesTheDeltaSinceTheServerTimestamp() throws Exception {
        DennikUser user = h.signIn("anna");
        BookmarksService.loadBookmarksIfNeeded(h.app);
        h.run(BookmarksService.class);

        // 1005 and 1003 are the server's bookmarks for this user, in the order getForDownload
        // returns them.
        assertEquals(Arrays.asList("1005", "1003"), bookmarkedPosts());
        Long serverTime = user.getLastBookmarksRefreshTimestamp(h.app);
        assertTrue(serverTime > 0);
        // The load time is local and must be within a minute of now; the refresh time comes from
        // the server and is only checked to be positive.
        assertTrue(System.currentTimeMillis() - user.getLastBookmarksLoadTimestamp(h.app) < 60000);
        assertFalse(BaseApplication.getInstance().getAppData().mBookmarksShouldBeLoaded);
        h.nextStarted(BookmarkDownloaderService.class);
        assertEquals(1, h.events(AndroidAutoBrowserService.AudioAndroidAutoBookmarksListRefresh.class).size());
        assertTrue(h.events(BookmarksService.BookmarksServiceResponse.class).get(0).isStatusOk());

        // another device adds 1006 and deletes 1005; the next pull asks only for what changed
        Thread.sleep(5);
        // The short sleep above keeps these changes' times apart from serverTime, so a delta from
        // that timestamp can include them.
        h.http("POST", "api/v3/bookmarks/?type=read_later", "{\"remote_id\":\"1006\",\"url\":\"u\",\"status\":\"new\"}", "anna");
        h.http("POST", "api/v3/bookmarks/?type=read_later", "{\"remote_id\":\"1005\",\"status\":\"deleted\"}", "anna");
        // The last load is fresh at this point, so loadBookmarksIfNeeded might skip the pull;
        // forceLoadBookmarks starts it anyway.
        BookmarksService.forceLoadBookmarks(h.app);
        h.run(BookmarksService.class);

        assertEquals(Arrays.asList("1006", "1003"), bookmarkedPosts());
        List<String> requests = h.server.requests();
        // The last request the server saw carries the first pull's timestamp, which shows that the
        // second pull asked only for the delta.
        assertTrue(requests.get(requests.size() - 1).contains("timestamp=" + serverTime));
        assertTrue(user.getLastBookmarksRefreshTimestamp(h.app) > serverTime);
    }

    /**
     * Calls loadBookmarksIfNeeded and checks whether it started BookmarksService or started
     * nothing at all.
     */
    private void assertLoadStarts(boolean starts) {
        BookmarksService.loadBookmarksIfNeeded(h.app);
        if (starts) h.nextStarted(BookmarksService.class); else assertNull(shadowOf(h.app).getNextStartedService());
    }

    @Test
    public void loadsOnlyWhenFlaggedNeverLoadedOrADayOld() {
        assertLoadStarts(false); // signed out
        DennikUser user = h.signIn("anna");
        BaseApplication.getInstance().getAppData().mBookmarksShouldBeLoaded = false;
        // The flag is cleared and no load time has been saved yet, so the load starts because
        // nothing was ever loaded.
        assertLoadStarts(true);
        long now = System.currentTimeMillis();
        // One minute short of LOAD_INTERVAL counts as fresh; at exactly LOAD_INTERVAL the load
        // starts, so the boundary is inclusive.
        user.setLastBookmarksLoadTimestamp(now - BookmarksService.LOAD_INTERVAL + 60000, h.app);
        assertLoadStarts(false);
        user.setLastBookmarksLoadTimestamp(now - BookmarksService.LOAD_INTERVAL, h.app);
        assertLoadStarts(true);
        user.setLastBookmarksLoadTimestamp(now, h.app);
        // A set flag forces a load even though the load time is now.
        BaseApplication.getInstance().getAppData().mBookmarksShouldBeLoaded = true;
        assertLoadStarts(true);
    }

    @Test
    public void refusedTokenPostsTheErrorAndSignsOut() {
        DennikUser user = h.signIn(null);
        BookmarksService.forceLoadBookmarks(h.app);
        h.run(BookmarksService.class);

        assertFalse(h.events(BookmarksService.BookmarksServiceResponse.class).get(0).isStatusOk());
        assertFalse(BaseApplication.getInstance().isUserLoggedIn());
        // A refused pull stores nothing: no refresh timestamp and no bookmarks.
        assertNull(user.getLastBookmarksRefreshTimestamp(h.app));
        assertTrue(bookmarkedPosts().isEmpty());
    }
}
