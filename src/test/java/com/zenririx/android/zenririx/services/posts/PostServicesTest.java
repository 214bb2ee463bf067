/*
 * Runs each post-loading service through ServiceTestHelper and checks both the Realm rows written
 * and the response events posted. Lists page by the last post id: a null cursor loads the first
 * page, a given id the page after it, and each response says whether more follow and whether it
 * was a next page. Author and tag lists may be asked for by slug, which is resolved to an id
 * first; a first page replaces the stored list and later pages append. Single posts, comment
 * counts and related posts post a response even on error, carrying the id asked for.
 */
package com.zenririx.android.zenririx.services.posts;

import static com.zenririx.android.zenririx.services.HomeAndFollowedTest.ids;
import static org.junit.Assert.*;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.SharedPrefsData;
import com.zenririx.android.zenririx.data.realm.AuthorTagCategory;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.ServiceTestHelper;
import com.zenririx.android.zenririx.ui.audio.AudioPlayerService.AudioPlaybackCallback;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

/** Post lists, one post, comment count, related posts and audio lists against the news-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PostServicesTest {

    /**
     * Built per test in setUp and closed in tearDown after the Realm.
     */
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

    /**
     * Each run posts one more PostsResponse, so the last one belongs to the latest run.
     */
    private PostsService.PostsResponse lastPosts() {
        List<PostsService.PostsResponse> all = h.events(PostsService.PostsResponse.class);
        return all.get(all.size() - 1);
    }

    private void loadPost(String id) {
        PostService.load(h.app, id);
        h.run(PostService.class);
    }

    @Test
    public void latestTrendingAndBlogListsPageByLastPostId() {
        PostsService.loadLatest(h.app, null);
        h.run(PostsService.class);
        PostsService.PostsResponse r = lastPosts();
        // The first page holds three posts and more follow; nextPageLoading is false because no
        // cursor was given.
        assertEquals(Arrays.asList("1006", "1004", "1003"), r.postIds);
        assertTrue(r.isStatusOk() && r.containsMorePosts && !r.nextPageLoading);

        // Cursor 1003 brings the last two posts, fewer than a page, so containsMorePosts is false
        // and the response counts as a next page.
        PostsService.loadLatest(h.app, "1003");
        h.run(PostsService.class);
        r = lastPosts();
        assertEquals(Arrays.asList("1002", "1001"), r.postIds);
        assertTrue(!r.containsMorePosts && r.nextPageLoading && r.loaderType == PostsService.LoaderType.LATEST);

        PostsService.loadTrending(h.app, null, 1);
        h.run(PostsService.class);
        // Trending has its own order, starting with 1002, unlike latest.
        assertEquals(Arrays.asList("1002", "1006", "1004"), lastPosts().postIds);

        PostsService.loadBlogs(h.app, null);
        h.run(PostsService.class);
        // The blog list holds only 1005, and its title is saved on the post.
        assertEquals(Arrays.asList("1005"), lastPosts().postIds);
        assertEquals("Blog o lete do vesmíru", Post.find(realm, "1005").getTitle());
    }

    @Test
    public void authorBySlugResolvesIdFirstPageReplacesLaterPagesAppend() {
        // Page size 2 splits the author's three posts over two pages.
        h.server.pageSize(2);
        // With no id, the service resolves "1" from the slug, reports it as objectId and stores
        // the author URL built from the server base.
        PostsService.loadAuthorTagCategory(h.app, null, "author", null, "jana-novakova");
        h.run(PostsService.class);
        assertEquals("1", lastPosts().objectId);
        AuthorTagCategory author = AuthorTagCategory.find(realm, "1", "author");
        assertEquals(Arrays.asList("1006", "1003"), ids(author.getPosts()));
        assertEquals(h.server.baseUrl() + "autor/1-jana-novakova/", author.getUrl());

        // Cursor 1003 appends 1001; the short page ends the list.
        PostsService.loadAuthorTagCategory(h.app, "1", "author", "1003", null);
        h.run(PostsService.class);
        assertEquals(Arrays.asList("1006", "1003", "1001"), ids(author.getPosts()));
        assertFalse(lastPosts().containsMorePosts);

        // A null cursor loads the first page again and replaces the three stored posts with two.
        PostsService.loadAuthorTagCategory(h.app, "1", "author", null, null);
        h.run(PostsService.class);
        assertEquals(Arrays.asList("1006", "1003"), ids(author.getPosts()));

        // an unknown tag: the server's error becomes an error response
        PostsService.loadAuthorTagCategory(h.app, null, "tag", null, "nezname");
        h.run(PostsService.class);
        // With no id resolved, the error response still carries the slug it was asked for.
        assertFalse(lastPosts().isStatusOk());
        assertEquals("nezname", lastPosts().slug);
    }

    @Test
    public void onePostPostsResponseAndPostLoadedAlsoOnError() {
        loadPost("1004");
        // One known and one unknown post, so the events list has a success then an error.
        loadPost("9999");
        List<PostService.PostResponse> r = h.events(PostService.PostResponse.class);
        assertTrue(r.get(0).isStatusOk() && r.get(0).postId.equals("1004"));
        assertTrue(!r.get(1).isStatusOk() && r.get(1).postId.equals("9999"));
        // Each load also posts an AudioPlaybackCallback; the failed 9999 load still gets
        // POST_LOADED with its id.
        List<AudioPlaybackCallback> cb = h.events(AudioPlaybackCallback.class);
        assertEquals(2, cb.size());
        assertEquals(AudioPlaybackCallback.Type.POST_LOADED, cb.get(1).type);
        assertEquals("9999", cb.get(1).postId);
        Post post = Post.find(realm, "1004");
        assertEquals("Podcast: Klíma a svet", post.getTitle());
        assertEquals("a1004", post.getAudio().getId());
        // Nothing is stored for the unknown post.
        assertNull(Post.find(realm, "9999"));
    }

    @Test
    public void commentCountAndOpenFlagStored() {
        // The posts are stored first, so the counts have rows to land on.
        loadPost("1006");
        loadPost("1004");
        // One load per id, so response events come in this order: 1006, 1004, 9999.
        for (String id : new String[]{"1006", "1004", "9999"}) {
            PostCommentsService.load(h.app, id);
            h.run(PostCommentsService.class);
        }
        assertEquals(Integer.valueOf(12), Post.find(realm, "1006").getCommentsCount());
        assertTrue(Post.find(realm, "1006").getCommentsOpen());
        assertEquals(Integer.valueOf(3), Post.find(realm, "1004").getCommentsCount());
        assertFalse(Post.find(realm, "1004").getCommentsOpen());
        List<PostCommentsService.PostCommentsResponse> r = h.events(PostCommentsService.PostCommentsResponse.class);
        assertTrue(r.get(1).isStatusOk() && r.get(1).postId.equals("1004"));
        assertTrue(!r.get(2).isStatusOk() && r.get(2).postId.equals("9999")); // unknown post: server error
    }

    @Test
    public void relatedPostsGroupedByTagThenCategory() {
        loadPost("1006");
        PostRecommendsService.load(h.app, "1006");
        h.run(PostRecommendsService.class);
        PostRecommendsService.load(h.app, "9999");
        h.run(PostRecommendsService.class);

        Post post = Post.find(realm, "1006");
        // Related posts are stored as a JSON array of PostRecommend groups and decoded with Gson
        // to check their order: the tag group first, then the category group.
        Post.PostRecommend[] groups = new Gson().fromJson(post.getPostRecommendsJson(), Post.PostRecommend[].class);
        assertEquals(2, groups.length);
        assertEquals("tag-6358", groups[0].tagId);
        assertEquals(Arrays.asList("1002"), groups[0].postIds);
        assertEquals("category-430", groups[1].tagId);
        assertEquals(Arrays.asList("1003", "1002"), groups[1].postIds);
        // Storing the groups also sets the update time.
        assertTrue(post.getLastRecommendedPostsUpdateTime() > 0);
        List<PostRecommendsService.PostRecommendResponse> r = h.events(PostRecommendsService.PostRecommendResponse.class);
        // The first response is for 1006 and succeeds; the second, for unknown 9999, fails.
        assertTrue(r.get(0).isStatusOk() && !r.get(1).isStatusOk());
    }

    @Test
    public void audioListsNumberedAcrossPagesWithUrlAndTimestamp() {
        SharedPrefsData prefs = BaseApplication.getInstance().getSharedPrefsData();
        // Page size 1 gives one post per call, so three calls per service reach an empty third
        // page.
        h.server.pageSize(1);
        for (boolean next : new boolean[]{false, true, true}) {
            AudioPostsService.loadAudioPosts(h.app, next);
            h.run(AudioPostsService.class);
            AudioPodcastsService.loadAudioPodcasts(h.app, next);
            h.run(AudioPodcastsService.class);
        }
        // Posts from separate pages sit in one list, numbered in the order they were loaded.
        assertEquals(Arrays.asList("1006", "1003"), ids(Post.getAudioPosts(realm)));
        assertEquals(Arrays.asList("1004", "1001"), ids(Post.getAudioPodcasts(realm)));
        List<AudioPostsService.AudioPostsResponse> r = h.events(AudioPostsService.AudioPostsResponse.class);
        assertTrue(r.get(1).containsMorePosts && r.get(1).nextPageLoading);
        assertTrue(r.get(2).isStatusOk() && !r.get(2).containsMorePosts); // empty last page
        // Loading also saves the listing URLs and timestamps; both URLs point to the server's
        // posts/ path.
        assertEquals(h.server.baseUrl() + "posts/", prefs.getTrackerListingUrls().getAudioPostsListingUrl());
        assertEquals(h.server.baseUrl() + "posts/", prefs.getTrackerListingUrls().getAudioPodcastsListingUrl());
        assertNotNull(prefs.getLastAudioAndroidAutoPostsLoadTimestamp(h.app));
        assertNotNull(prefs.getLastAudioAndroidAutoPodcastsLoadTimestamp(h.app));

        AudioPostsService.loadAudioPosts(h.app, false); // a first page numbers from 0 again
        h.run(AudioPostsService.class);
        // The earlier 1003 is gone, so a first page replaces the whole stored list.
        assertEquals(Arrays.asList("1006"), ids(Post.getAudioPosts(realm)));

        // one service: a first page after a next page is sent without the old cursor
        AudioPostsService.loadAudioPosts(h.app, true);
        AudioPostsService.loadAudioPosts(h.app, false);
        // Runs both queued loads on one service instance; the list is still just 1006.
        h.runOnOne(AudioPostsService.class, 2);
        assertEquals(Arrays.asList("1006"), ids(Post.getAudioPosts(realm)));
    }
}
