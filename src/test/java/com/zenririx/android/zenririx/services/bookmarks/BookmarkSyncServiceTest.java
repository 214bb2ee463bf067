package com.zenririx.android.zenririx.services.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.realm.BookmarkSync;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.BookmarkDownloaderService;
import com.zenririx.android.zenririx.services.ServiceTestHelper;
import com.zenririx.android.zenririx.ui.audio.AndroidAutoBrowserService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class BookmarkSyncServiceTest {

    private ServiceTestHelper h;
    private Realm realm;

    @Before
    public void setUp() {
        h = new ServiceTestHelper();
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        realm.close();
        h.close();
    }

    private String serverBookmarks() throws Exception {
        return h.http("GET", "api/v3/bookmarks/", null, "anna");
    }

    @Test
    public void changesAreQueuedAnnouncedAndSent() throws Exception {
        h.signIn("anna");
        BookmarkSyncService.addBookmark(h.app, "1006", null, "read_later");
        BookmarkSyncService.deleteBookmark(h.app, "1005", "read_later");

        assertEquals(2, BookmarkSync.getBookmarksToSync(realm).size());
        List<BookmarkSyncService.OnBookmarkChange> changes = h.events(BookmarkSyncService.OnBookmarkChange.class);
        assertEquals(2, changes.size());
        assertTrue(changes.get(0).isAddingBookmark);
        assertFalse(changes.get(1).isAddingBookmark);

        h.run(BookmarkSyncService.class);

        assertTrue(BookmarkSync.getBookmarksToSync(realm).isEmpty());
        // the post had no URL: it was fetched first and its URL sent
        Post post = Post.find(realm, "1006");
        assertNotNull(post);
        String server = serverBookmarks();
        assertTrue(server.contains("\"remote_id\":\"1006\"") && server.contains(post.getUrl()));
        assertFalse(server.contains("\"remote_id\":1005"));
        assertEquals(1, h.events(AndroidAutoBrowserService.AudioAndroidAutoBookmarksListRefresh.class).size());
        h.nextStarted(BookmarkDownloaderService.class);
    }

    @Test
    public void offlineChangesWaitUntilTheNextSyncOnline() throws Exception {
        h.signIn("anna");
        ConnectivityManager cm = (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        BookmarkSyncService.addBookmark(h.app, "1002", "http://x/1002", "read_later");
        BookmarkSyncService.addBookmark(h.app, "1003", "http://x/1003", "read_later");
        BookmarkSyncService.deleteBookmark(h.app, "1003", "read_later");
        assertNull(shadowOf(h.app).getNextStartedService());
        assertEquals(3, h.events(BookmarkSyncService.OnBookmarkChange.class).size());
        assertEquals(2, BookmarkSync.getBookmarksToSync(realm).size());

        shadowOf(cm).setActiveNetworkInfo(online);
        BookmarkSyncService.syncChangedBookmarks(h.app);
        h.run(BookmarkSyncService.class);

        assertTrue(BookmarkSync.getBookmarksToSync(realm).isEmpty());
        String server = serverBookmarks();
        assertTrue(server.contains("\"remote_id\":\"1002\""));
        assertFalse(server.contains("\"remote_id\":1003"));
    }

    @Test
    public void refusedChangeStaysPendingAsFailed() {
        h.signIn(null);
        BookmarkSyncService.addBookmark(h.app, "1002", "http://x/1002", "read_later");
        h.run(BookmarkSyncService.class);

        BookmarkSync pending = BookmarkSync.getBookmarksToSync(realm).get(0);
        assertTrue(pending.isFailed());
        assertFalse(h.events(BookmarkSyncService.BookmarkSyncResponse.class).get(0).isStatusOk());
        assertFalse(BaseApplication.getInstance().isUserLoggedIn());
    }
}
