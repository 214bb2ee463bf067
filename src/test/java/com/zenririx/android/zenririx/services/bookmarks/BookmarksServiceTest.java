package com.zenririx.android.zenririx.services.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.DennikUser;
import com.zenririx.android.zenririx.data.realm.Bookmark;
import com.zenririx.android.zenririx.services.BookmarkDownloaderService;
import com.zenririx.android.zenririx.services.ServiceTestHelper;
import com.zenririx.android.zenririx.ui.audio.AndroidAutoBrowserService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class BookmarksServiceTest {

    private ServiceTestHelper h;

    @Before
    public void setUp() {
        h = new ServiceTestHelper();
    }

    @After
    public void tearDown() {
        h.close();
    }

    private List<String> postIdsOfBookmarks() {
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

        assertEquals(Arrays.asList("1005", "1003"), postIdsOfBookmarks());
        Long serverTime = user.getLastBookmarksRefreshTimestamp(h.app);
        assertTrue(serverTime != null && serverTime > 0);
        assertTrue(System.currentTimeMillis() - user.getLastBookmarksLoadTimestamp(h.app) < 60000);
        assertFalse(BaseApplication.getInstance().getAppData().mBookmarksShouldBeLoaded);
        h.nextStarted(BookmarkDownloaderService.class);
        assertEquals(1, h.events(AndroidAutoBrowserService.AudioAndroidAutoBookmarksListRefresh.class).size());
        assertTrue(h.events(BookmarksService.BookmarksServiceResponse.class).get(0).isStatusOk());

        // another device of the user adds 1006 and deletes 1005; the next pull asks only for changes
        Thread.sleep(5);
        h.http("POST", "api/v3/bookmarks/?type=read_later", "{\"remote_id\":\"1006\",\"url\":\"u\",\"status\":\"new\"}", "anna");
        h.http("POST", "api/v3/bookmarks/?type=read_later", "{\"remote_id\":\"1005\",\"status\":\"deleted\"}", "anna");
        BookmarksService.forceLoadBookmarks(h.app);
        h.run(BookmarksService.class);

        assertEquals(Arrays.asList("1006", "1003"), postIdsOfBookmarks());
        List<String> requests = h.server.requests();
        assertTrue(requests.get(requests.size() - 1).contains("timestamp=" + serverTime));
        assertTrue(user.getLastBookmarksRefreshTimestamp(h.app) > serverTime);
    }

    @Test
    public void loadsOnlyWhenFlaggedNeverLoadedOrADayOld() {
        BookmarksService.loadBookmarksIfNeeded(h.app);
        assertNull(shadowOf(h.app).getNextStartedService());

        DennikUser user = h.signIn("anna");
        BaseApplication.getInstance().getAppData().mBookmarksShouldBeLoaded = false;
        BookmarksService.loadBookmarksIfNeeded(h.app);
        h.nextStarted(BookmarksService.class);

        long now = System.currentTimeMillis();
        user.setLastBookmarksLoadTimestamp(now - BookmarksService.LOAD_INTERVAL + 60000, h.app);
        BookmarksService.loadBookmarksIfNeeded(h.app);
        assertNull(shadowOf(h.app).getNextStartedService());

        user.setLastBookmarksLoadTimestamp(now - BookmarksService.LOAD_INTERVAL, h.app);
        BookmarksService.loadBookmarksIfNeeded(h.app);
        h.nextStarted(BookmarksService.class);

        user.setLastBookmarksLoadTimestamp(now, h.app);
        BaseApplication.getInstance().getAppData().mBookmarksShouldBeLoaded = true;
        BookmarksService.loadBookmarksIfNeeded(h.app);
        h.nextStarted(BookmarksService.class);
    }

    @Test
    public void rejectedTokenPostsTheErrorAndSignsOut() {
        DennikUser user = h.signIn(null);
        BookmarksService.forceLoadBookmarks(h.app);
        h.run(BookmarksService.class);

        BookmarksService.BookmarksServiceResponse response = h.events(BookmarksService.BookmarksServiceResponse.class).get(0);
        assertFalse(response.isStatusOk());
        assertFalse(BaseApplication.getInstance().isUserLoggedIn());
        assertNull(user.getLastBookmarksRefreshTimestamp(h.app));
        assertTrue(postIdsOfBookmarks().isEmpty());
    }
}
