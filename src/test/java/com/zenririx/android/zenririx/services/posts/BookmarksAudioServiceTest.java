package com.zenririx.android.zenririx.services.posts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.realm.Bookmark;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.ServiceTestHelper;

import org.json.JSONObject;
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
public class BookmarksAudioServiceTest {

    private ServiceTestHelper h;
    private Realm realm;

    @Before
    public void setUp() throws Exception {
        h = new ServiceTestHelper();
        realm = Realm.getDefaultInstance();
        h.signIn("anna");
        // newest first: 1006 (audio, its post already loaded: the cursor), then bookmarks without posts
        realm.beginTransaction();
        Post.parseJsonResponseAndSaveToRealm(new JSONObject("{\"id\":1006,\"audio\":{\"id\":\"a1006\",\"url\":\"x\"}}"), realm);
        realm.commitTransaction();
    }

    @After
    public void tearDown() {
        realm.close();
        h.close();
    }

    private void bookmarks(String... postIds) throws Exception {
        realm.beginTransaction();
        for (int i = 0; i < postIds.length; i++) {
            Bookmark.parseJsonResponseAndSaveToRealm(new JSONObject().put("id", "b" + i).put("remote_id", postIds[i])
                    .put("type", "read_later").put("created_at", "2024-05-06T1" + (9 - i) + ":00:00+02:00"), realm);
        }
        realm.commitTransaction();
    }

    private BookmarksAudioService.BookmarksAudioResponse runAndGetResponse() {
        h.events.clear();
        BookmarksAudioService.loadNextAudioBookmarks(h.app);
        h.run(BookmarksAudioService.class);
        List<BookmarksAudioService.BookmarksAudioResponse> responses = h.events(BookmarksAudioService.BookmarksAudioResponse.class);
        return responses.get(responses.size() - 1);
    }

    private List<String> audioBookmarkPosts() {
        List<String> ids = new ArrayList<>();
        for (Bookmark b : Bookmark.getAudioBookmarkPosts(realm)) ids.add(b.getRemoteId());
        return ids;
    }

    @Test
    public void loadsBatchesAfterTheLastAudioBookmarkUntilNoneRemain() throws Exception {
        bookmarks("1006", "1005", "1002", "1001");

        BookmarksAudioService.BookmarksAudioResponse response = runAndGetResponse();
        assertTrue(response.isStatusOk());
        assertTrue(response.containsMorePosts);
        assertTrue(response.nextPageLoading);
        assertEquals(Arrays.asList("1006", "1001"), audioBookmarkPosts());
        assertTrue(BaseApplication.getInstance().getAppData().mContainsMoreBookmarkAudioPostsToLoad);

        response = runAndGetResponse();
        assertTrue(response.isStatusOk());
        assertFalse(response.containsMorePosts);
        assertFalse(BaseApplication.getInstance().getAppData().mContainsMoreBookmarkAudioPostsToLoad);

        BookmarksAudioService.loadNextAudioBookmarks(h.app);
        assertNull(shadowOf(h.app).getNextStartedService());
    }

    @Test
    public void postsTheServerDoesNotKnowAreIgnored() throws Exception {
        bookmarks("1006", "9998", "9999");

        BookmarksAudioService.BookmarksAudioResponse response = runAndGetResponse();
        assertFalse(response.containsMorePosts);
        assertTrue(BaseApplication.getInstance().mBookmarkAudioPostIdsIgnoreList.containsAll(Arrays.asList("9998", "9999")));
    }
}
