/*
 * Checks follow syncing for authors and tags, with keys like "author-1" and "tag-101". One
 * TopicFollowsSyncService run pushes local follows not yet sent, applies the server's list to the
 * local keys, loads names into AuthorTagCategory rows and blacklists ids the server does not
 * resolve; the next run unfollows blacklisted keys locally and on the server. loadFollowsIfNeeded
 * uses the same day rule as bookmarks, driven by LOAD_INTERVAL and mFollowsShouldBeLoaded.
 */
package com.zenririx.android.zenririx.services.follows;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.DennikUser;
import com.zenririx.android.zenririx.data.realm.AuthorTagCategory;
import com.zenririx.android.zenririx.data.realm.Follow;
import com.zenririx.android.zenririx.services.ServiceTestHelper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class TopicFollowsSyncServiceTest {

    @Rule
    public final ServiceTestHelper h = new ServiceTestHelper();

    /**
     * Follow keys as a set, so comparisons ignore order.
     */
    private HashSet<String> local() {
        return new HashSet<>(Follow.getFollowedKeys());
    }

    /**
     * The server's follow list as raw text, for contains checks.
     */
    private String server() throws Exception {
        return h.http("GET", "api/v1/follows/", null, "anna");
    }

    @Test
    public void syncPushesAppliesLoadsAndRemovesUnexisting() throws Exception {
        DennikUser user = h.signIn("anna");
        // server: author-1 and tag-999 (a tag the server does not know)
        Follow.followUnfollow("tag-101", true);              // followed here, not sent yet
        // tag-101 is a local follow the sync must push. tag-102 counts as synced before, so its
        // absence on the server removes it here.
        Follow.followUnfollowFromMainSync("tag-102", true);  // synced earlier, since unfollowed elsewhere
        TopicFollowsSyncService.loadFollowsIfNeeded(h.app);
        h.run(TopicFollowsSyncService.class);

        assertTrue(server().contains("tag-101"));
        // After one run tag-102 is gone, tag-101 is pushed and kept, and tag-999 is still followed
        // because only the next run drops it.
        assertEquals(new HashSet<>(Arrays.asList("author-1", "tag-999", "tag-101")), local());
        Realm realm = Realm.getDefaultInstance();
        assertEquals("Jana Nováková", AuthorTagCategory.find(realm, "1", "author").getName());
        assertEquals("Klíma", AuthorTagCategory.find(realm, "101", "tag").getName());
        // tag-999 gets no AuthorTagCategory row; its id 999 goes onto the blacklist instead.
        assertNull(AuthorTagCategory.find(realm, "999", "tag"));
        realm.close();
        assertEquals(Collections.singleton("999"), BaseApplication.getInstance().getSharedPrefsData().getBlackListedAuthorTags());
        // The response carries the three follows left after merging.
        assertEquals(3, h.events(TopicFollowsSyncService.SyncResponse.class).get(0).follows.size());
        assertTrue(System.currentTimeMillis() - user.getLastFollowsLoadTimestamp(h.app) < 60000);
        assertFalse(BaseApplication.getInstance().getAppData().mFollowsShouldBeLoaded);

        // the next sync unfollows the blacklisted tag here and on the server
        TopicFollowsSyncService.forceLoadFollows(h.app);
        // The second run acts on the blacklist and removes tag-999 both locally and on the server.
        h.run(TopicFollowsSyncService.class);
        assertEquals(new HashSet<>(Arrays.asList("author-1", "tag-101")), local());
        assertFalse(server().contains("tag-999"));
    }

    /**
     * Calls loadFollowsIfNeeded and checks whether it started the sync service or started nothing.
     */
    private void assertLoadStarts(boolean starts) {
        TopicFollowsSyncService.loadFollowsIfNeeded(h.app);
        if (starts) h.nextStarted(TopicFollowsSyncService.class); else assertNull(shadowOf(h.app).getNextStartedService());
    }

    @Test
    public void loadsOnlyWhenFlaggedNeverLoadedOrADayOld() {
        assertLoadStarts(false); // signed out
        DennikUser user = h.signIn("anna");
        BaseApplication.getInstance().getAppData().mFollowsShouldBeLoaded = false;
        assertLoadStarts(true);
        long now = System.currentTimeMillis();
        // One minute short of LOAD_INTERVAL counts as fresh; at exactly LOAD_INTERVAL the load
        // starts.
        user.setLastFollowsLoadTimestamp(now - TopicFollowsSyncService.LOAD_INTERVAL + 60000, h.app);
        assertLoadStarts(false);
        user.setLastFollowsLoadTimestamp(now - TopicFollowsSyncService.LOAD_INTERVAL, h.app);
        assertLoadStarts(true);
        user.setLastFollowsLoadTimestamp(now, h.app);
        // A set flag forces a load even though the load time is now.
        BaseApplication.getInstance().getAppData().mFollowsShouldBeLoaded = true;
        assertLoadStarts(true);
    }

    @Test
    public void refusedSyncKeepsLocalFollowsAndSignsOut() {
        h.signIn(null);
        // Both follows are marked as synced before, the case a merge would remove, so keeping them
        // shows that a refused sync applies nothing.
        Follow.followUnfollowFromMainSync("author-2", true);
        Follow.followUnfollowFromMainSync("tag-102", true);
        TopicFollowsSyncService.forceLoadFollows(h.app);
        h.run(TopicFollowsSyncService.class);

        assertEquals(new HashSet<>(Arrays.asList("author-2", "tag-102")), local());
        assertFalse(h.events(TopicFollowsSyncService.SyncResponse.class).get(0).isStatusOk());
        assertFalse(BaseApplication.getInstance().isUserLoggedIn());
    }
}
