/*
 * Runs HomeService and RecommendedService through ServiceTestHelper against the local news server,
 * and checks what each leaves in Realm, the events posted and the stored listing URLs. The helper
 * is created and closed by hand rather than used as a rule; the realm and TrackerListingUrls are
 * taken only after it has emptied the store and pointed the server setting at it. The home test
 * then switches to a server that fails every request, to show that stored posts survive an error.
 * The followed test pages with a page size of 2 and checks that a new first page restarts the
 * order.
 */
package com.zenririx.android.zenririx.services;

import static org.junit.Assert.*;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.TrackerListingUrls;
import com.zenririx.android.zenririx.data.realm.Meta;
import com.zenririx.android.zenririx.data.realm.Post;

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
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

/** Home and followed feed against the news-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndFollowedTest {

    private ServiceTestHelper h;
    private Realm realm;
    /**
     * Taken once in setUp; the later asserts read it only after the services have run.
     */
    private TrackerListingUrls urls;

    @Before
    public void setUp() {
        h = new ServiceTestHelper();
        realm = Realm.getDefaultInstance();
        urls = BaseApplication.getInstance().getSharedPrefsData().getTrackerListingUrls();
    }

    @After
    public void tearDown() {
        realm.close();
        // The realm is closed before the helper unregisters and stops the server.
        h.close();
    }

    public static List<String> ids(Iterable<Post> posts) {
        List<String> out = new ArrayList<>();
        for (Post p : posts) out.add(p.getId());
        return out;
    }

    @Test
    public void homeStoresPostsInOrderStickyAndUrl() throws Exception {
        List<String> sentIds = Arrays.asList("1006", "1005", "1004", "1003", "1002", "1001"); // the server's home
        realm.beginTransaction();
        // Post 900 is given home position 0 before the load; it is expected to be gone afterwards,
        // so a load replaces the home order instead of adding to it.
        Post.parseJsonResponseAndSaveToRealm(new JSONObject("{\"id\":\"900\"}"), realm).homeOrder = 0;
        realm.commitTransaction();

        HomeService.load(h.app);
        // Runs the start that load() recorded, then delivers what it posted.
        h.run(HomeService.class);

        assertTrue(h.events(HomeService.HomeServiceResponse.class).get(0).isStatusOk());
        assertEquals(sentIds, ids(Post.getHomePosts(realm))); // the old home post dropped out
        Meta sticky = Meta.find(realm, "HOME_MPM_STICKY");
        assertEquals("Sledujeme voľby naživo.", sticky.getExcerpt());
        assertTrue(sticky.getLives().contains("Voľby naživo"));
        assertEquals(h.server.baseUrl(), urls.getHomeListingUrl());

        // a server error posts an error response and keeps what is stored
        MockWebServer down = new MockWebServer();
        ((QueueDispatcher) down.getDispatcher()).setFailFast(new MockResponse().setResponseCode(500));
        down.start();
        try {
            BaseApplication.getInstance().getSharedPrefsData().setServerBaseUrl(down.url("/").toString());
            HomeService.load(h.app);
            h.run(HomeService.class);
        } finally {
            down.shutdown();
        }
        // Index 1 is this failed run's response, since the successful load posted index 0.
        assertFalse(h.events(HomeService.HomeServiceResponse.class).get(1).isStatusOk());
        assertEquals(sentIds, ids(Post.getHomePosts(realm)));
    }

    @Test
    public void followedFeedForSignedInUserContinuesOrder() throws Exception {
        RecommendedService.load(h.app, null);
        // Signed out, load() still records a start, but the run is expected to post no event.
        h.run(RecommendedService.class); // signed out: no request, no event
        assertTrue(h.events(RecommendedService.RecomendedServiceResponse.class).isEmpty());

        h.signIn("t1");
        h.server.pageSize(2);
        RecommendedService.load(h.app, null);
        h.run(RecommendedService.class);
        // "1003", the last post of the first two-item page, asks for the page that follows it.
        RecommendedService.load(h.app, "1003");
        h.run(RecommendedService.class);

        List<RecommendedService.RecomendedServiceResponse> r = h.events(RecommendedService.RecomendedServiceResponse.class);
        // The first page reports more posts and is not a next-page load; the second is a next-page
        // load with nothing after it.
        assertTrue(r.get(0).isStatusOk() && r.get(0).containsMorePosts && !r.get(0).nextPageLoading);
        assertTrue(r.get(1).isStatusOk() && !r.get(1).containsMorePosts && r.get(1).nextPageLoading);
        // the user follows author 1 (and a tag that does not exist)
        assertEquals(Arrays.asList("1006", "1003", "1001"), ids(Post.getRecommendedPosts(realm)));
        // The order continues across pages: 1006=0, 1003=1, 1001=2.
        assertEquals(Integer.valueOf(2), Post.find(realm, "1001").recommendedOrder);
        assertEquals(h.server.baseUrl() + "sledovane/", urls.getRecommendedListingUrl());

        // a new first page starts the order again
        RecommendedService.load(h.app, null);
        h.run(RecommendedService.class);
        // The fresh first page keeps only its own two posts in the recommended order.
        assertEquals(Arrays.asList("1006", "1003"), ids(Post.getRecommendedPosts(realm)));
    }
}
