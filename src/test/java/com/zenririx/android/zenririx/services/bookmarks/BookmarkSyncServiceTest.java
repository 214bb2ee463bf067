/*
 * Checks the bookmark upload path. addBookmark and deleteBookmark queue a BookmarkSync row and
 * post an OnBookmarkChange event at once, and running BookmarkSyncService sends the queue to the
 * helper's server, which empties the queue. Each test reads the queue through getBookmarksToSync,
 * the server's list through h.http, and the events and service starts that the helper records. The
 * offline and refused cases show that pending rows are kept, not dropped.
 */
package com.zenririx.android.zenririx.services.bookmarks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.realm.BookmarkSync;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.BookmarkDownloaderService;
import com.zenririx.android.zenririx.services.ServiceTestHelper;
import com.zenririx.android.zenririx.services.bookmarks.BookmarkSyncService.OnBookmarkChange;
import com.zenririx.android.zenririx.ui.audio.AndroidAutoBrowserService.AudioAndroidAutoBookmarksListRefresh;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

/** Bookmark add and delete. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkSyncServiceTest {

    @Rule
    public final ServiceTestHelper h = new ServiceTestHelper();
    /**
     * One Realm instance is shared by all assertions of a test and closed in tearDown, so
     * instances are not left open between tests.
     */
    private final Realm realm = Realm.getDefaultInstance();

    @After
    public void tearDown() {
        realm.close();
    }

    /**
     * Counts the changes still waiting for upload.
     */
    private int pending() {
        return BookmarkSync.getBookmarksToSync(realm).size();
    }

    @Test
    public void changesAreQueuedAnnouncedAtOnceAndSent() throws Exception {
        h.signIn("anna");
        BookmarkSyncService.addBookmark(h.app, "1006", null, "read_later");
        BookmarkSyncService.deleteBookmark(h.app, "1005", "read_later");
        // Both changes are queued before any service runs, so two rows wait: one add and one
        // delete of different posts.
        assertEquals(2, pending());
        assertTrue(h.events(OnBookmarkChange.class).get(0).isAddingBookmark);
        assertFalse(h.events(OnBookmarkChange.class).get(1).isAddingBookmark);

        h.run(BookmarkSyncService.class);

        assertEquals(0, pending());
        // 1006 had no URL and was not stored: the post was fetched first and its URL sent
        String server = h.http("GET", "api/v3/bookmarks/", null, "anna");
        // The URL is read from the Post row stored during sync, so this passes only if the post
        // was fetched and saved before its bookmark was sent.
        assertTrue(server.contains("\"remote_id\":\"1006\"") && server.contains(Post.find(realm, "1006").getUrl()));
        assertFalse(server.contains("\"remote_id\":1005"));
        assertEquals(1, h.events(AudioAndroidAutoBookmarksListRefresh.class).size());
        // After the upload the sync starts BookmarkDownloaderService, and nextStarted asserts that
        // start.
        h.nextStarted(BookmarkDownloaderService.class);
    }

    @Test
    public void offlineChangesWaitForTheNextSyncOnline() throws Exception {
        h.signIn("anna");
        ConnectivityManager cm = h.app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The current network info is kept in online so it can be restored after the service has
        // been shown to see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        BookmarkSyncService.addBookmark(h.app, "1002", "http://x/1002", "read_later");
        BookmarkSyncService.addBookmark(h.app, "1003", "http://x/1003", "read_later");
        BookmarkSyncService.deleteBookmark(h.app, "1003", "read_later"); // replaces the pending add
        // Offline, no service starts, yet every call still posts its event: three events but only
        // two pending rows, because the delete of 1003 replaces its queued add.
        assertNull(shadowOf(h.app).getNextStartedService());
        assertEquals(3, h.events(OnBookmarkChange.class).size());
        assertEquals(2, pending());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Restoring the network sends nothing by itself; syncChangedBookmarks starts the service
        // for the queued rows.
        BookmarkSyncService.syncChangedBookmarks(h.app);
        h.run(BookmarkSyncService.class);

        assertEquals(0, pending());
        String server = h.http("GET", "api/v3/bookmarks/", null, "anna");
        assertTrue(server.contains("\"remote_id\":\"1002\""));
        assertFalse(server.contains("\"remote_id\":1003"));
    }

    @Test
    public void refusedChangeStaysPendingAsFailed() {
        h.signIn(null);
        BookmarkSyncService.addBookmark(h.app, "1002", "http://x/1002", "read_later");
        h.run(BookmarkSyncService.class);

        // The refused change stays in the queue marked failed, the response event reports a bad
        // status, and the user ends up signed out.
        assertTrue(BookmarkSync.getBookmarksToSync(realm).get(0).isFailed());
        assertFalse(h.events(BookmarkSyncService.BookmarkSyncResponse.class).get(0).isStatusOk());
        assertFalse(BaseApplication.getInstance().isUserLoggedIn());
    }
}
