/*
 * Checks that loadNextAudioBookmarks walks read-later bookmarks in batches, fetching the posts
 * after the newest bookmark whose post already has audio and linking those with audio, as
 * getAudioBookmarkPosts shows. Paging stops once a response has no more posts. After that the app
 * flag mContainsMoreBookmarkAudioPostsToLoad is false and further calls start nothing. Post ids
 * the server does not know go onto the application's ignore list.
 */
package com.zenririx.android.zenririx.services.posts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.realm.Bookmark;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.ServiceTestHelper;
import com.zenririx.android.zenririx.services.posts.BookmarksAudioService.BookmarksAudioResponse;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import io.realm.Realm;

/** Audio of bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksAudioServiceTest {

    @Rule
    public final ServiceTestHelper h = new ServiceTestHelper();
    private final Realm realm = Realm.getDefaultInstance();

    @After
    public void tearDown() {
        realm.close();
    }

    /** Read-later bookmarks, newest first; the first one's post (with audio) is stored: the cursor. */
    private void bookmarks(String... postIds) throws Exception {
        h.signIn("anna");
        realm.beginTransaction();
        // Only the first post is stored, with an audio object, so the service continues after its
        // bookmark.
        Post.parseJsonResponseAndSaveToRealm(new JSONObject("{id:" + postIds[0] + ",audio:{id:a,url:x}}"), realm);
        for (int i = 0; i < postIds.length; i++) {
            // Each bookmark is one hour older than the one before, 19:00 for index 0 and then
            // 18:00, so index 0 is newest; the digit 9 - i keeps the time valid for up to ten ids.
            Bookmark.parseJsonResponseAndSaveToRealm(new JSONObject().put("id", "b" + i).put("remote_id", postIds[i])
                    .put("type", "read_later").put("created_at", "2024-05-06T1" + (9 - i) + ":00:00+02:00"), realm);
        }
        realm.commitTransaction();
    }

    private BookmarksAudioResponse loadNext() {
        // Events are cleared so the response returned belongs to this run alone.
        h.events.clear();
        BookmarksAudioService.loadNextAudioBookmarks(h.app);
        h.run(BookmarksAudioService.class);
        List<BookmarksAudioResponse> responses = h.events(BookmarksAudioResponse.class);
        return responses.get(responses.size() - 1);
    }

    @Test
    public void loadsBatchesAfterTheLastAudioBookmarkUntilNoneRemain() throws Exception {
        bookmarks("1006", "1005", "1002", "1001"); // only 1001 of the rest has audio

        BookmarksAudioResponse response = loadNext();
        assertTrue(response.isStatusOk() && response.containsMorePosts && response.nextPageLoading);
        List<String> audio = new ArrayList<>();
        for (Bookmark b : Bookmark.getAudioBookmarkPosts(realm)) audio.add(b.getRemoteId());
        // 1006 comes from the stored post and 1001 was fetched; 1005 and 1002 have no audio and
        // are not listed.
        assertEquals(Arrays.asList("1006", "1001"), audio);

        response = loadNext();
        assertTrue(response.isStatusOk());
        assertFalse(response.containsMorePosts);
        assertFalse(BaseApplication.getInstance().getAppData().mContainsMoreBookmarkAudioPostsToLoad);
        // With the flag cleared, the call starts no service.
        BookmarksAudioService.loadNextAudioBookmarks(h.app);
        assertNull(shadowOf(h.app).getNextStartedService());
    }

    @Test
    public void postsTheServerDoesNotKnowAreIgnored() throws Exception {
        bookmarks("1006", "9998", "9999");
        assertFalse(loadNext().containsMorePosts);
        // Neither unknown id yields a post, so nothing more is left to load, and both ids are
        // ignored from now on.
        assertTrue(BaseApplication.getInstance().mBookmarkAudioPostIdsIgnoreList.containsAll(Arrays.asList("9998", "9999")));
    }
}
